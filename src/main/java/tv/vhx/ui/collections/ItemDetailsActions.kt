package tv.vhx.ui.collections

import com.valrebex.player.ott.models.Item
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.tvod.Tvod
import tv.vhx.api.models.video.Video
import tv.vhx.collection.CollectionDetailsFragment
import tv.vhx.home.HomeActivity
import tv.vhx.tvod.TvodDetailsFragment
import tv.vhx.ui.access.TvodGateFragment
import tv.vhx.video.VideoDetailFragment

/**
 * Opens an item listed on a details screen: a video plays with the screen's collection or purchase
 * as its parent, a collection or purchase opens its own details.
 */
fun HomeActivity.openDetailsItem(item: Item, collectionId: Long?, tvodId: Long?, purchaseButtonText: String? = null) {
    // Each screen is tagged with the item's id. A video takes the screen's collection, or else its
    // canonical one. A purchase opens without the screen's tvodId.
    when (item) {
        is Video -> navigateToFragment(
            VideoDetailFragment.newInstance(item.id, collectionId ?: item.canonicalCollectionId, tvodId = tvodId, purchaseButtonText = purchaseButtonText),
            item.id.toString()
        )
        is Collection -> navigateToFragment(CollectionDetailsFragment.newInstance(item.id, tvodId = tvodId), item.id.toString())
        is Tvod -> navigateToFragment(TvodDetailsFragment.newInstance(item.id), item.id.toString())
    }
}

/** What a details screen does when a button of its [ItemDetailsView] asks for something. */
fun HomeActivity.onItemDetailsAction(action: ItemDetailsView.ActionType, collectionId: Long?, tvodId: Long?, purchaseButtonText: String? = null) {
    // StartWatching opens only the first item of the watch list, and an empty list does nothing.
    when (action) {
        is ItemDetailsView.ActionType.StartWatching ->
            action.watchList.firstOrNull()?.let { openDetailsItem(it, collectionId, tvodId, purchaseButtonText) }
        // The access of the product was published by AccessApiClient.verifyTvodAccess, which the
        // purchase gate reads.
        ItemDetailsView.ActionType.Purchase -> showGateFragment(TvodGateFragment())
        // The gate resumes the pending association or asks to sign in.
        ItemDetailsView.ActionType.ResumeRegistration,
        ItemDetailsView.ActionType.PurchasePending,
        ItemDetailsView.ActionType.PermissionRequired -> launchAccessGate()
        // Trailers are opened by the screen's own trailer button.
        ItemDetailsView.ActionType.WatchTrailer -> Unit
    }
}
