package tv.vhx.video

import android.graphics.Bitmap
import android.os.Bundle
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.ViewGroup
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.appbar.AppBarLayout
import com.valrebex.player.ott.models.video.OttVideo
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import java.util.concurrent.TimeoutException
import tv.vhx.ModalBaseFragment
import tv.vhx.VHXApplication
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.item.descriptionHtml
import tv.vhx.api.models.item.descriptionPlainText
import tv.vhx.api.models.item.listThumbnailOrBlank
import tv.vhx.api.models.video.isLiveAndPendingOrEnded
import tv.vhx.permission.PermissionManager
import tv.vhx.tvod.TvodManager
import tv.vhx.util.Branded
import tv.vhx.util.ClickableTextSpan
import tv.vhx.util.SafeLinearLayoutManager
import tv.vhx.util.connectivity.NetworkHelper
import tv.vhx.util.imaging.ImageHelper
import tv.vhx.video.metadata.MetadataAdapter
import tv.vhx.video.playback.TrackInfo
import tv.vhx.video.playback.VHXVideoPlayer

class VideoDetailFragment : ModalBaseFragment() {

    //region Variables
    internal var player: VHXVideoPlayer? = null
    var video: OttVideo? = null
    private var currentTrackInfo: TrackInfo? = null

    private lateinit var productApiClient: VimeoOTTApiClient.ProductApiClient

    internal var isLoadingVideo: Boolean = false
    /* True hides the sync and watchlist controls of the top bar. */
    private var hideTopControls = false
    /* True if playback has actually started play. */
    internal var started: Boolean = false

    internal var fixedFullscreenMode = false

    /* States for when the VideoDetailFragment was started intending for it to go fullscreen
    instead of showing a preview of the video. Doesn't mean it IS in fullscreen yet. */
    internal var shouldGoFullscreen = false

    /* True when the enter animation is postponed; the views are then set up
    right away instead of after fading out the thumbnail. */
    internal var postponedEnterAnimation = false

    /* True if this playback should start automatically. This is the case if the user has
    permission to access the video and autoplay is on, or if the video is already playing
    on Chromecast. */
    internal var autoPlay = false

    /* The subscription to the playback request of the VHXPlayerService. It can be
    disposed in order to cancel a pending playback request. */
    private var playbackRequestDisposable: Disposable? = null

    //endregion

    private fun setupTags(fragment: VideoDetailFragment, video: OttVideo) {
        if (video.metadata?.tags.isNullOrEmpty()) {
            fragment.tags_metadata_title?.visibility = View.GONE
            fragment.tags_metadata?.visibility = View.GONE
            return
        }

        fragment.tags_metadata_title?.visibility = View.VISIBLE

        val tagText = mutableListOf<SpannableString>()
        for (tag in video.metadata?.tags.orEmpty()) {
            val spannable = SpannableString(tag.name)

            // The span covers the whole tag name, so tapping any character opens that tag.
            spannable.setSpan(ClickableTextSpan(clickAction = { fragment.onTagClicked(tag) }),
                0, spannable.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

            tagText.add(spannable)
        }

        // joinTo uses the default ", " separator, which sits outside every span, so separators are
        // not clickable.
        val combinedTags = tagText
                .joinTo(SpannableStringBuilder())

        fragment.tags_metadata?.apply {
            text = SpannedString(combinedTags)
            // LinkMovementMethod is required for ClickableSpan taps to register.
            movementMethod = LinkMovementMethod.getInstance()
            visibility = View.VISIBLE
        }
    }

    private fun setupCastAndCrew(fragment: VideoDetailFragment, video: OttVideo) {
        val cast = video.metadata?.cast
        val crew = video.metadata?.crew

        if (cast.isNullOrEmpty() && crew.isNullOrEmpty()) {
            // Nothing to show: clear any entries left in the list
            (fragment.metadata_cast_and_crew?.adapter as? MetadataAdapter)?.clear()
            return
        }

        fragment.metadata_cast_and_crew?.apply {
            adapter = MetadataAdapter(cast, crew) { item, position ->
                fragment.onCastAndCrewClicked(item, position)
            }
            layoutManager = SafeLinearLayoutManager(context)
            // Nested scrolling is off so the list scrolls with the surrounding info scroll view.
            isNestedScrollingEnabled = false
        }
    }

    private fun setupDescription(fragment: VideoDetailFragment, video: OttVideo) {
        // Despite the name, this is true when the plain-text description is blank.
        val description = video.descriptionPlainText.isBlank()
        val shouldBeAlwaysExpanded = fragment.video_expandable_description?.alwaysExpanded ?: false

        val hasTags = !video.metadata?.tags.isNullOrEmpty()
        val hasCast = !video.metadata?.cast.isNullOrEmpty()
        val hasCrew = !video.metadata?.crew.isNullOrEmpty()
        val hasMetadata = hasTags || hasCast || hasCrew

        // The description view also acts as the expander for metadata, so it stays visible when
        // there is metadata but no text.
        if (description && !hasMetadata) {
            // Hide description and its "view less" toggle if we have nothing to show
            fragment.video_expandable_description?.visibility = View.GONE
            fragment.view_less_textview?.visibility = View.GONE
        } else {
            fragment.video_expandable_description?.apply {
                // Ellipsizing is forced only when metadata hides behind the collapsed state. An
                // always-expanded view never truncates.
                setEllipsizeAlways(shouldBeAlwaysExpanded.not() && hasMetadata)
                setDescriptionHtml(video.descriptionHtml)
                visibility = View.VISIBLE

                if (shouldBeAlwaysExpanded) {
                    fragment.metadata_container?.visibility = View.VISIBLE
                    fragment.view_less_textview?.visibility = View.GONE
                } else {
                    maxLines = 3
                    setOnViewStateChange { expanded ->
                        fragment.metadata_container?.visibility = if (expanded) View.VISIBLE else View.GONE
                        // "View less" appears only when there is real description text to collapse
                        // back to.
                        fragment.view_less_textview?.visibility =
                            if (expanded && !description) View.VISIBLE else View.GONE
                    }
                    fragment.view_less_textview?.setOnClickListener {
                        fragment.video_expandable_description?.resetDescriptionView()
                    }
                }
            }
        }
    }

    private fun setupTopBar(fragment: VideoDetailFragment, args: Bundle?, video: OttVideo) {
        val topBar = fragment.video_top_bar ?: return
        topBar.title = video.title
        // Watchlisting is disabled for fixed-fullscreen playback and for items under a TVOD
        // parent.
        topBar.isWatchListButtonEnabled = (fixedFullscreenMode || parentTvodId != null).not()
        topBar.isSyncButtonEnabled = (video.isLiveVideo || fixedFullscreenMode).not()
        topBar.isMinimizeButtonVisible = true
        topBar.isSyncButtonVisible = (hideTopControls || video.isLiveVideo).not()
        topBar.setVideo(video, parentCollectionId, parentTvodId)

        // The watchlist button is hidden when the launcher asked for it, when top controls are
        // hidden, or in fixed fullscreen. Otherwise the button reflects the current list state.
        if ((args?.getBoolean("VideoDetail.noWatchlist") == true) ||
            hideTopControls || fixedFullscreenMode) {
            topBar.isWatchlistButtonVisible = false
        } else {
            topBar.isWatchlistButtonSelected = productApiClient.myListManager.isOnMyList(video)
        }
        val hideShare = args?.getBoolean("VideoDetail.hideShare", false) ?: false
        // Share is never offered in the made-for-kids build, whatever the arguments say.
        topBar.isShareButtonEnabled = hideShare.not() && Branded.madeForKids.not()
        topBar.setActionButtonsVisible(true)

    }

    private fun setupThumbnail(fragment: VideoDetailFragment, video: OttVideo) {
        val thumbnailView = fragment.video_thumbnail ?: return
        thumbnailView.visibility = View.VISIBLE
        val context = thumbnailView.context
        // Created inside because we need the ImageView.
        val target = object : ImageHelper.BitmapTarget(context) {
            override fun onBitmapLoaded(bitmap: Bitmap) {
                thumbnailView.setImageBitmap(bitmap)
            }
        }
        ImageHelper.load(target, video.listThumbnailOrBlank)
    }

    private fun setupViews(fragment: VideoDetailFragment, video: OttVideo, args: Bundle?) {
        val parentTvodId = fragment.parentTvodId
        // A video opened from a TVOD parent is gated by that parent's unlock state instead of
        // per-video permission.
        val hasPermission =  when(parentTvodId) {
            null -> PermissionManager.hasPermission(video)
            else -> TvodManager.isUnlocked(parentTvodId)
        }
        // Autoplay needs permission. The per-launch "VideoDetail.autoplay" argument overrides the
        // app preference, and a null args bundle means no autoplay.
        autoPlay = hasPermission && (args?.getBoolean("VideoDetail.autoplay", VHXApplication.preferences.autoplay) ?: false)
        // A video already playing on Chromecast autoplays even without permission, so the local
        // screen follows the cast session.
        autoPlay = autoPlay || isVideoPlayingOnChromecast(video.id)
        // Fullscreen is only entered when playback starts on its own and nothing is being cast,
        // since casting plays on the remote device.
        shouldGoFullscreen = autoPlay && (args?.getBoolean("VideoDetail.fullscreen", false) ?: false) && !isConnectedToChromecast()

        setupTitle(fragment, video)
        setupTopBar(fragment, args, video)
        setupCommentBox()
        setupPurchaseButton()
        // Description, tags and cast/crew are filled only after up-next loads, since their layout
        // sits inside the pager this sets up.
        loadUpNextAndSetupPager {
            setupDescription(fragment, video)
            setupTags(fragment, video)
            setupCastAndCrew(fragment, video)
        }
        setupThumbnail(fragment, video)

        // Determine whether or not we should start playback
        if (fixedFullscreenMode || autoPlay) {
            hidePlayButton(false)
            setPlayWhenReady(true)
        } else if (args?.getBoolean("VideoDetail.fullscreen", false) == true && hasPermission.not()) {
            // Fullscreen was requested without permission; still request playback
            setPlayWhenReady(true)
        }
    }

    private fun setupViewsWithVideo(args: Bundle?, video: OttVideo) {
        // With the enter animation postponed, the views are built at once, because there is no
        // thumbnail fade to wait for.
        if (postponedEnterAnimation) {
            setupViews(this, video, args)
        } else {
            hidePlayButton(false)
            video_thumbnail?.let {
                // Fades the thumbnail out over 200 ms and only then builds the views, so the
                // preview never covers half-built content. If video_thumbnail is null,
                // withEndAction never runs and setupViews is skipped entirely.
                it.animate().alpha(0f).setDuration(200).withEndAction {
                    it.visibility = View.GONE
                    setupViews(this, video, args)
                }.start()
            }
        }
    }

    private fun setDescriptionViewAlwaysExpanded(enabled: Boolean) {
        // When always expanded, the scroll view receives touches. Otherwise the listener consumes
        // them, so the app bar behaviour drives scrolling.
        info_scrollview?.setOnTouchListener { _, _ -> !enabled }

        video_expandable_description?.alwaysExpanded = enabled
        tab_layout?.visibility = if (enabled) View.GONE else View.VISIBLE
        val layoutParams = info_and_tabs_bar_layout?.layoutParams as? CoordinatorLayout.LayoutParams
        // Always-expanded mode gives the info area the scrolling behaviour and full height, in
        // place of a collapsing app bar.
        layoutParams?.behavior = if (enabled) AppBarLayout.ScrollingViewBehavior() else AppBarLayout.Behavior()
        layoutParams?.height = if (enabled) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT
    }

    private fun isConnectedToChromecast(): Boolean {
        return castManager?.isConnected ?: false
    }

    internal fun isVideoPlayingOnChromecast(videoID: Long): Boolean {
        val playbackInfo = castManager?.playbackInfo
        // If there is no cast manager or no playback info, the null videoId never equals a Long,
        // so the result is false.
        return playbackInfo?.videoId == videoID
    }

    private fun startPlayer() {
        // Requests a player from the VHXPlayerService and starts playback.
        // Does nothing if playback has already started or a request is still pending.

        if (started || isLoadingVideo) return

        // Drops any earlier playback subscription so its callbacks cannot change state after a new
        // request.
        playbackRequestDisposable?.dispose()

        hidePlayButton(true)
        isLoadingVideo = true
        // isLoadingVideo is already true at this point. If video_wrapper is null, the method
        // returns without requesting a player, and the flag stays set, so later calls return at
        // the guard above.
        val videoWrapper = video_wrapper ?: return

        homeActivity?.requestVHXPlayerService { service ->
            val isChromecast = isConnectedToChromecast()
            // Playback info is passed only while connected, so the service can resume the cast
            // session rather than start a local one.
            val manager = if (isChromecast) castManager else null
            val info = manager?.playbackInfo

            val playerLoad = service.getPlayerFor(currentTrackInfo, videoWrapper, isChromecast, info)
            player = playerLoad.player

            playbackRequestDisposable = playerLoad.playbackRequest
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy({ error ->
                            isLoadingVideo = false
                            showErrorMessage(error)
                        },
                        {
                            isLoadingVideo = false
                            started = true
                        })

            // Live videos that are pending or ended get no player setup. The request is still made
            // so the error and completion state is tracked.
            if (video?.isLiveAndPendingOrEnded() != true) {
                setupPlayer()
            }
        }
    }

    internal fun showErrorMessage(exception: Throwable? = null) {
        val isNetworkAvailable = NetworkHelper.isNetworkAvailable(context)
        // The order matters: a timeout wins over casting, and casting wins over a missing network,
        // so each failure maps to exactly one message.
        video_error_view?.showAs(when {
            exception is TimeoutException -> VideoErrorView.ErrorType.TIMEOUT
            isConnectedToChromecast() -> VideoErrorView.ErrorType.CAST
            isNetworkAvailable.not() -> VideoErrorView.ErrorType.NETWORK
            else -> VideoErrorView.ErrorType.GENERIC
        })
        hidePlayButton(true)
        // Playback is paused and its controls hidden so the error view isn't overlapped. The top
        // bar stays usable so the user can minimise the screen.
        player?.pause()
        player?.controls?.hideAllControls()
        video_top_bar?.setActionButtonsVisible(true)
        video_top_bar?.isMinimizeButtonVisible = true
    }
}
