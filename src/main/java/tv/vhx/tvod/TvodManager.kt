/*
 * Singleton for TVOD purchase state. Unlock and access flags are read and written through
 * VHXApplication.preferences. getTvodCollection wraps the API's unlocked-tvod list in a synthetic
 * collection with a fixed id. deleteExpiredPurchases removes downloaded files for videos of
 * expired purchases and then deletes those purchases on the server. It runs its blocking calls on
 * the io scheduler.
 */
package tv.vhx.tvod

import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.client.VimeoOTTApiClient.TvodApiClient
import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.CollectionWithItems
import tv.vhx.api.models.video.OfflineVideo
import tv.vhx.extension.debugLog
import tv.vhx.util.download.manager.DLManager
import tv.vhx.util.download.manager.offlineContentApi

@Suppress("ObjectPropertyName")
object TvodManager {

    /**
     * Fixed id given to the synthetic purchases collection built in getTvodCollection.
     */
    const val UNLOCKED_TVODS_FAKE_ID = -3L

    fun isUnlocked(tvodId: Long): Boolean {
        return VHXApplication.preferences.isUnlocked(tvodId)
    }

    fun getTvodCollection(): Single<CollectionWithItems> {
        return TvodApiClient.unlockedTvods()
            .map {
                // Both collection counts take the response total, so the collection reports every
                // purchase even when this response carries fewer items.
                CollectionWithItems(
                    Collection(
                        id = UNLOCKED_TVODS_FAKE_ID,
                        title = VHXApplication.getString(R.string.library_tabs_purchases_title_text),
                        itemsCount = it.total,
                        numItemsActual = it.total
                    ),
                    ItemListPage(
                        it.items.size,
                        it.total,
                        items = it.items
                    )
                )
            }
    }

    fun setUnlockedTvodList(tvodIds: List<Long>) {
        VHXApplication.preferences.setUnlockedTvods(tvodIds)
    }

    fun setHasAccessFor(tvodId: Long, hasAccess: Boolean) {
        VHXApplication.preferences.setTvodAccess(tvodId, hasAccess)
    }

    fun hasTvodPurchases(): Boolean {
        return VHXApplication.preferences.hasUnlockedTvods()
    }

    fun unlockedTvodsCount(): Int {
        return VHXApplication.preferences.unlockedTvodCount()
    }

    fun deleteExpiredPurchases(): Completable {
        // fromAction defers all work until subscription. Any exception from a blocking call fails
        // the Completable.
        return Completable.fromAction {
            val expiredPurchases = TvodApiClient.expiredPurchases.blockingGet()
            debugLog("${expiredPurchases.count()} Expired Purchases found")

            if (expiredPurchases.isEmpty()) {
                return@fromAction
            }

            // One blocking request per expired purchase, in sequence; a failure here ends the
            // action before anything is deleted.
            val tvodItems = expiredPurchases.map { purchase ->
                TvodApiClient.getTvodItems(purchase.id).blockingGet()
            }
            debugLog("${tvodItems.count()} Expired Purchase items found")

            // Items whose offline lookup throws, or whose result is not an OfflineVideo, are
            // dropped, so only downloaded videos are processed.
            val videos = tvodItems.flatten().mapNotNull { item ->
                try {
                    offlineContentApi.get(item.itemId).blockingGet() as? OfflineVideo
                } catch (exc: Exception) {
                    null
                }
            }

            videos.forEach { video ->
                debugLog("Deleting OfflineVideo: ${video.id}")
                // Files are removed before any purchase is deleted on the server. If a later
                // deleteTvod fails, the Completable errors but these files stay removed.
                DLManager.removeDownloadFiles(video)
            }

            expiredPurchases.forEach { purchase ->
                debugLog("Deleting Purchase: ${purchase.id}")
                // The first failing delete stops the remaining deletions.
                TvodApiClient.deleteTvod(purchase.id).blockingAwait()
            }
        }.subscribeOn(Schedulers.io())
    }
}
