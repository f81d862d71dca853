/*
 * Turns a click on an item view into an options dialog and routes the chosen option to the holder.
 * My List toggles the watchlist, Download starts a download for videos, Share opens a share sheet
 * for videos or collections and reports a Share action, and Remove deletes a TVOD entry through
 * the API. On mobile devices the clicked view is disabled for delayMillis after each click. The
 * deletion subscription is added to the holder's composite disposable, so the holder controls its
 * lifetime.
 */
package tv.vhx.collection

import android.view.View
import com.valrebex.player.ott.models.Item
import io.reactivex.rxkotlin.subscribeBy
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.tvod.Tvod
import tv.vhx.api.models.video.Video
import tv.vhx.extension.addToContainer
import tv.vhx.extension.debugLog
import tv.vhx.extension.getAsActivity
import tv.vhx.ui.ItemOptionsDialog
import tv.vhx.util.Device
import tv.vhx.util.share.ShareIntentBuilder

/**
 * Holds actions to respond to click events on item views
 */
class BindClickListener(
    private val clickedView: View,
    private val delayMillis: Long,
    private val item: Item,
    private val availableOptions: List<ItemOptionsDialog.Option<*>>,
    private val holder: VHXListItemHolder
) : View.OnClickListener {

    @Suppress("UNUSED_ANONYMOUS_PARAMETER")
    override fun onClick(v: View?) {
        if (Device.isMobile) {
            // To avoid fast repeated clicks
            clickedView.isClickable = false
            // The view becomes clickable again only after delayMillis; on non-mobile devices
            // repeated clicks are not throttled.
            clickedView.postDelayed({ clickedView.isClickable = true }, delayMillis)
        }

        ItemOptionsDialog.showFor(clickedView.context, item, availableOptions) { option ->
            when (option) {
                ItemOptionsDialog.Option.MyList -> holder.toggleWatchlist(item)
                ItemOptionsDialog.Option.Download -> {
                    // Download applies only to videos; for any other item type this choice does
                    // nothing.
                    if (item is Video) {
                        holder.onDownloadBtnClick(item)
                    }
                }
                ItemOptionsDialog.Option.Share -> {
                    clickedView.context.getAsActivity()?.let { activity ->
                        when (item) {
                            is Video -> {
                                ShareIntentBuilder().buildForVideo(
                                    activity,
                                    item
                                ).show()
                            }
                            is Collection -> {
                                ShareIntentBuilder().buildForCollection(
                                    activity,
                                    item
                                ).show()
                            }
                            else -> {
                                // do nothing
                            }
                        }
                    } ?: run {
                        // When the context is not an Activity, no share sheet can be shown, so the
                        // failure is logged as a ClassCastException instead of being thrown.
                        val errorMessage = "${clickedView.context.javaClass} cannot be cast to android.app.Activity"
                        AnalyticsClient.logException(ClassCastException(errorMessage))
                    }
                    // The Share action is reported to the callback even when no share sheet was
                    // shown, for example for items that are neither videos nor collections.
                    holder.onItemActionCallback?.invoke(VHXListItemHolder.ItemAction.Share(item))
                }
                ItemOptionsDialog.Option.Remove -> {
                    if (item is Tvod) {
                        // Errors are only logged, and nothing here updates the holder's list after
                        // a successful delete.
                        VimeoOTTApiClient.TvodApiClient.deleteTvod(item.id)
                            .subscribeBy(onError = { error ->
                                holder.debugLog("Error deleting tvod", error)
                            })
                            .addToContainer(holder.compositeDisposable)
                    }
                }
                else -> {
                    // Ignore unknown option selection
                }
            }
        }
    }

}
