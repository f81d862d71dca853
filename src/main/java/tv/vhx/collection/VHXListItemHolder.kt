/*
 * Binds one Item into a list row: bind chooses the thumbnail by thumbnailType, works out the lock
 * state, and fills the description, duration, progress and live badge according to whether the
 * item is a Tvod, Collection or Video. It then derives the options menu entries and installs click
 * listeners that receive this holder. User actions leave through onItemActionCallback as
 * ItemAction values. Rx work started in bind and toggleWatchlist goes into compositeDisposable,
 * which each bind clears first, so a rebound row drops the previous item's subscriptions. The
 * download status subscription is tracked separately in downloadDisposable.
 */
package tv.vhx.collection

import android.text.format.DateUtils
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.LiveStatus
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import tv.vhx.BaseHolder
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.CollectionType
import tv.vhx.api.models.collection.ThumbnailType
import tv.vhx.api.models.collection.getFormattedSeasonsText
import tv.vhx.api.models.collection.getFormattedVideosText
import tv.vhx.api.models.item.getDescriptionPlainText
import tv.vhx.api.models.item.getListThumbnailOrBlank
import tv.vhx.api.models.item.getSquareThumbnailOrBlank
import tv.vhx.api.models.item.getVerticalThumbnailOrBlank
import tv.vhx.api.models.item.isFree
import tv.vhx.api.models.item.isLocked
import tv.vhx.api.models.live.getLiveInfo
import tv.vhx.api.models.tvod.Tvod
import tv.vhx.api.models.tvod.getFormattedCount
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.getFormattedSuffixed
import tv.vhx.branded.brandedProductApiClient
import tv.vhx.extension.debugLog
import tv.vhx.tvod.TvodManager
import tv.vhx.ui.ItemOptionsDialog
import tv.vhx.ui.live.LiveBadgeView
import tv.vhx.util.Branded
import tv.vhx.util.Device
import tv.vhx.util.ToastHelper
import tv.vhx.util.download.getAsyncDownloadStatus
import tv.vhx.util.download.ui.DownloadActionHandler
import tv.vhx.util.imaging.loadImage
import tv.vhx.util.ui.AspectRatioImageView

/**
 * parentCollectionId and screen are passed unchanged to the watchlist add and remove calls.
 * isMetadataItem makes a Video show its parent name as the description. thumbnailType chooses both
 * the image variant and the thumb's aspect ratio.
 */
class VHXListItemHolder(
    itemView: View,
    val parentCollectionId: Long?,
    val screen: Screen,
    val isMetadataItem: Boolean = false,
    val thumbnailType: ThumbnailType = ThumbnailType.DEFAULT
): BaseHolder(itemView){

    /**
     * While this is null, My List and download actions are performed without notifying anyone.
     * MyList carries the membership after the change, and Download is sent by both the retry and
     * delete handlers.
     */
    var onItemActionCallback: ((ItemAction) -> Unit)? = null

    sealed class ItemAction(val item: Item) {
        class Download(vhxListItem: Item): ItemAction(vhxListItem)
        class MyList(vhxListItem: Item, val isOnMyList: Boolean): ItemAction(vhxListItem)
        class Share(vhxListItem: Item): ItemAction(vhxListItem)
        class Selected (val view: View, vhxListItem: Item): ItemAction(vhxListItem)
    }

    /**
     * Every view lookup is nullable and each use below is null-safe, so the same holder works with
     * row layouts that leave out any of these ids.
     */
    private val title: TextView? = itemView.findViewById(R.id.item_title)
    private val description: TextView? = itemView.findViewById(R.id.item_description)
    private val videoDuration: TextView? = itemView.findViewById(R.id.collection_item_duration)
    private val thumb: ImageView? = itemView.findViewById(R.id.item_thumb)
    private val progressBar: ProgressBar? = itemView.findViewById(R.id.collection_item_progress)
    private val optionsButton: View? = itemView.findViewById(R.id.collection_item_options)
    private val liveBadgeView: LiveBadgeView? = itemView.findViewById(R.id.live_badge_view)
    private val itemDivider: View? = itemView.findViewById(R.id.collection_item_divider)

    /**
     * This subscription is kept outside compositeDisposable, so a bind does not cancel it. It is
     * disposed only when the next download click replaces it.
     */
    private var downloadDisposable: Disposable? = null

    internal val compositeDisposable = CompositeDisposable()

    private var actionHandler: DownloadActionHandler? = null

    /**
     * The aspect ratio is applied only when the thumb is an AspectRatioImageView; other image
     * views keep their layout sizing.
     */
    init {
        (thumb as? AspectRatioImageView)?.apply {
            aspectRatio = thumbnailType.aspectRatio
        }
    }

    /**
     * When parentTvodId is given, the row is locked only if that TVOD is not unlocked and the item
     * is not free. For example, a free item inside a locked TVOD is shown unlocked. Without a
     * parent TVOD, the item's own isLocked decides.
     */
    fun bind(item: Item, isLastItem: Boolean = false, parentTvodId: Long? = null) {
        compositeDisposable.clear()

        // Load image and set title
        when (thumbnailType) {
            ThumbnailType.SQUARE -> thumb?.loadImage(item.getSquareThumbnailOrBlank())
            ThumbnailType.VERTICAL -> thumb?.loadImage(item.getVerticalThumbnailOrBlank())
            else -> thumb?.loadImage(item.getListThumbnailOrBlank())
        }
        title?.text = item.title

        if (parentTvodId != null) {
            decideLock(!TvodManager.isUnlocked(parentTvodId) && !item.isFree())
        } else {
            decideLock(item.isLocked())
        }

        when (item) {
            is Tvod -> {
                description?.setText(item.appendExpirationDateTo(item.getFormattedCount()), TextView.BufferType.SPANNABLE)
                progressBar?.visibility = View.INVISIBLE
                liveBadgeView?.visibility = View.GONE
                videoDuration?.visibility = View.GONE
                // An expired Tvod keeps its options button, which matches the onlyRemove menu
                // chosen below. Otherwise the button is hidden.
                optionsButton?.visibility = if (item.isExpired) View.VISIBLE else View.GONE
            }
            is Collection -> {
                description?.text = when (item.type) {
                    // A count of zero leaves the description empty rather than showing a zero
                    // count. Collection types other than series, movie and playlist always get an
                    // empty description.
                    CollectionType.SERIES -> if (item.seasonsCount > 0) item.getFormattedSeasonsText() else ""
                    CollectionType.MOVIE,
                    CollectionType.PLAYLIST -> if (item.videosCount > 0) item.getFormattedVideosText() else ""
                    else -> ""
                }
                progressBar?.visibility = View.INVISIBLE
                liveBadgeView?.visibility = View.GONE
                videoDuration?.visibility = View.GONE
                optionsButton?.visibility = View.VISIBLE
            }
            is Video -> {
                val descriptionPlainText = item.getDescriptionPlainText()

                // The description is chosen in priority order: the parent name for metadata rows,
                // then the plain-text description, then the formatted duration.
                description?.text = when {
                    isMetadataItem -> item.metadata?.parentName
                    descriptionPlainText.isNotEmpty() -> descriptionPlainText
                    else -> item.duration.getFormattedSuffixed()
                }
                videoDuration?.text = DateUtils.formatElapsedTime(item.duration.seconds)
                optionsButton?.visibility = if (item.isLiveVideo) View.GONE else View.VISIBLE

                val liveInfo = item.getLiveInfo()
                if (liveInfo != null) {
                    videoDuration?.visibility = View.GONE
                    progressBar?.visibility = View.INVISIBLE
                    liveBadgeView?.visibility = View.VISIBLE
                    // STARTED and DISCONNECTED are both shown as live, with the badge label
                    // cleared. Any other live status keeps the badge not live and replaces the
                    // description with the live info description.
                    liveBadgeView?.isLive = liveInfo.status in setOf(LiveStatus.STARTED, LiveStatus.DISCONNECTED)

                    when (liveInfo.status) {
                        LiveStatus.STARTED, LiveStatus.DISCONNECTED  -> liveBadgeView?.label = null
                        else -> description?.text = liveInfo.description
                    }
                } else {
                    liveBadgeView?.visibility = View.GONE
                    videoDuration?.visibility = View.VISIBLE
                    // The play state sync subscription is added to compositeDisposable, so the
                    // next bind stops it before the row shows a different video.
                    progressBar?.let {
                        VimeoOTTApiClient.PlayStateApiClient
                            .syncWithPlayStateFor(it, item.id)
                            ?.addTo(compositeDisposable)
                    }
                }

                // The handler is rebuilt for every bound Video so its retry and delete callbacks
                // refer to this video.
                actionHandler = buildDownloadActionHandler(item)
            }
        }

        // account for live videos and login state when binding options menu options
        val optionsMenuOptions = when {
            item is Tvod -> when(item.isExpired) {
                true -> ItemOptionsDialog.onlyRemove
                false -> ItemOptionsDialog.none
            }
            parentTvodId != null -> when {
                TvodManager.isUnlocked(parentTvodId) && (item !is Video || !item.isLiveVideo) -> ItemOptionsDialog.noWatchList
                else -> ItemOptionsDialog.onlyShare
            }
            !VHXApplication.preferences.isLoggedIn -> ItemOptionsDialog.onlyShare
            item !is Video || item.isLiveVideo -> ItemOptionsDialog.noDownload
            else -> ItemOptionsDialog.all
        }
            .filter { !(Branded.madeForKids && it == ItemOptionsDialog.Option.Share) }

        // An empty option list hides the button even if the type branch above made it visible. For
        // example, an unexpired Tvod gets none and loses its button.
        if (optionsMenuOptions.isEmpty()) { optionsButton?.visibility = View.GONE }

        optionsButton?.setOnClickListener(BindClickListener(
            clickedView = optionsButton,
            delayMillis = TimeUnit.SECONDS.toMillis(1),
            item = item,
            availableOptions = optionsMenuOptions,
            holder = this
        ))

        // Truncate description lines if title takes more than one line.
        (
            when (Device.type) {
                Device.Type.TABLET -> itemView.resources.getInteger(R.integer.tablet_collection_item_description_max_lines)
                else -> itemView.resources.getInteger(R.integer.phone_collection_item_description_max_lines)
            }
        ).also { descriptionMaxLines ->
            title?.post {
                description?.maxLines = (if (title?.lineCount ?: 0 > 1) descriptionMaxLines - 1 else descriptionMaxLines)
            }
        }

        // The divider is hidden only on the last row.
        itemDivider?.visibility = if (isLastItem) View.GONE else View.VISIBLE

        itemView.setOnClickListener(
            BindSelectClickListener(
                clickedView = itemView,
                delayMillis = TimeUnit.SECONDS.toMillis(1),
                holder = this,
                item = item
            )
        )
    }

    /**
     * Any earlier status request is disposed first, so only the latest click resolves an action.
     * The status is fetched on the io scheduler and resolved on the main thread by the handler
     * built in bind. Errors are only logged.
     */
    internal fun onDownloadBtnClick(video: Video) {
        downloadDisposable?.dispose()
        downloadDisposable = video.getAsyncDownloadStatus()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    actionHandler?.resolveAction(context = itemView.context, videoId = video.id, status = it)
                },
                {
                    debugLog("[DOWNLOAD] - Error solving status for video ${video.id}", it)
                }
            )
    }

    /**
     * The request lives in compositeDisposable, so rebinding the row before it finishes cancels
     * the toast and the callback.
     */
    internal fun toggleWatchlist(vhxListItem: Item) {
        val (addString, removeString) =
            R.string.general_my_list_added_message_text to R.string.general_my_list_removed_message_text
        val (addError, removeError) =
            R.string.general_actions_my_list_add_error to R.string.general_actions_my_list_remove_error

        VimeoOTTApiClient.brandedProductApiClient.myListManager.let {
            // Membership is read before the request, and that value is carried through success and
            // error so the toast matches the action actually sent; the callback gets the new
            // membership.
            val shouldRemove = it.isOnMyList(vhxListItem)

            (if (shouldRemove) {
                it.removeFromWatchlist(vhxListItem, parentCollectionId, screen)
            } else {
                it.addToWatchlist(vhxListItem, parentCollectionId, screen)
            })
                .toSingle { shouldRemove }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                    onSuccess = {
                        ToastHelper.showToast(itemView.context, if (it) removeString else addString)
                        onItemActionCallback?.invoke(ItemAction.MyList(vhxListItem, !it))
                    },
                    onError = {
                        val error = if (shouldRemove) removeError else addError
                        ToastHelper.showToast(itemView.context, error)
                    }
                )
                .addTo(compositeDisposable)
        }
    }

    /**
     * Retry and delete both emit the same Download action, so the receiver cannot tell from the
     * action which one was chosen.
     */
    private fun buildDownloadActionHandler(video: Video): DownloadActionHandler {
        return DownloadActionHandler.Builder().build(
            onRetry = { onItemActionCallback?.invoke(ItemAction.Download(video)) },
            onDelete = { onItemActionCallback?.invoke(ItemAction.Download(video)) }
        )
    }

    companion object {
        const val TRANSITION_PREFIX = "ItemHolder"
    }
}
