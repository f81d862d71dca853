/*
 * Runs a video's detail screen and its embedded player. It loads the video, its text tracks and
 * its saved play position together, then fills the title, subtitle, tags, top bar, comment box and
 * up-next pager. Playback then starts through the shared player service when access and autoplay
 * allow. Two listener objects carry player and control events back in: errors, endings, subtitles,
 * fullscreen and moves between up-next videos. Layout follows a VideoDetailConstraints state that
 * back presses, metadata search and the close button switch between. Shared flags such as started,
 * isLoadingVideo, ended and wasPlaying block double starts and resume paused playback.
 */
package tv.vhx.video

import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.PorterDuff
import android.media.MediaCodec
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.setFragmentResult
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.Fade
import androidx.transition.Slide
import androidx.transition.TransitionInflater
import androidx.transition.TransitionManager
import androidx.viewpager.widget.ViewPager
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import com.valrebex.player.chromecast.CastManager
import com.valrebex.player.controls.ContinuousPopupView
import com.valrebex.player.controls.VimeoPlayerControlProfile
import com.valrebex.player.controls.VimeoPlayerControls
import com.valrebex.player.controls.VimeoPlayerControlsConfig
import com.valrebex.player.core.FullscreenBehavior
import com.valrebex.player.core.PlaybackInfo
import com.valrebex.player.core.TextTrack
import com.valrebex.player.ott.live.OttLiveStreamPlaybackFailedException
import com.valrebex.player.ott.models.video.ContentType
import com.valrebex.player.ott.models.video.LiveStatus
import com.valrebex.player.ott.models.video.OttStreamProvider
import com.valrebex.player.ott.models.video.OttVideo
import com.valrebex.player.ott.models.video.metadata.SearchableMetadata
import com.valrebex.player.ott.models.video.metadata.Tag
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.text.SimpleDateFormat
import java.util.Stack
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.Pair
import tv.vhx.ModalBaseFragment
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.models.item.descriptionHtml
import tv.vhx.api.models.item.descriptionPlainText
import tv.vhx.api.models.item.getDescriptionPlainText
import tv.vhx.api.models.item.getListThumbnailOrBlank
import tv.vhx.api.models.item.listThumbnailOrBlank
import tv.vhx.api.models.video.OfflineVideo
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.comment.Comment
import tv.vhx.api.models.video.getFormattedDuration
import tv.vhx.api.models.video.getParentName
import tv.vhx.api.models.video.isLiveAndPendingOrEnded
import tv.vhx.api.models.video.updateLicense
import tv.vhx.api.response.ErrorResponse
import tv.vhx.branded.BrandedManager
import tv.vhx.branded.brandedProductApiClient
import tv.vhx.collection.CollectionDetailsFragment
import tv.vhx.collection.VHXListItemHolder
import tv.vhx.comment.CommentBox
import tv.vhx.comment.CommentDetailFragment
import tv.vhx.extension.appCompatSplitTrack
import tv.vhx.extension.debugLog
import tv.vhx.extension.errorResponse
import tv.vhx.extension.fadeIn
import tv.vhx.extension.fadeOut
import tv.vhx.extension.hideThumb
import tv.vhx.extension.isForbiddenException
import tv.vhx.extension.isGeoBlockingException
import tv.vhx.extension.isInPictureInPictureMode
import tv.vhx.extension.lazyBind
import tv.vhx.extension.onClick
import tv.vhx.extension.removeFromParent
import tv.vhx.extension.setPadding
import tv.vhx.extension.showThumb
import tv.vhx.home.HomeActivity
import tv.vhx.permission.PermissionManager
import tv.vhx.purchase.PurchaseFragment
import tv.vhx.tvod.TvodManager
import tv.vhx.ui.access.LaunchAnimation
import tv.vhx.util.Branded
import tv.vhx.util.ClickableTextSpan
import tv.vhx.util.DateUtils
import tv.vhx.util.DebouncedOnClickListener
import tv.vhx.util.Device
import tv.vhx.util.SafeLinearLayoutManager
import tv.vhx.util.ToastHelper
import tv.vhx.util.TransitionNames
import tv.vhx.util.connectivity.NetworkHelper
import tv.vhx.util.download.isSubtitlesRelated
import tv.vhx.util.download.manager.offlineContentApi
import tv.vhx.util.download.showErrorDialog
import tv.vhx.util.imaging.ImageHelper
import tv.vhx.util.ui.ExpandableTextView
import tv.vhx.util.ui.theme.ThemeManager
import tv.vhx.video.metadata.MetadataAdapter
import tv.vhx.video.metadata.MetadataSearchFragment
import tv.vhx.video.playback.TrackInfo
import tv.vhx.video.playback.VHXFullscreenBehavior
import tv.vhx.video.playback.VHXVideoPlayer

/**
 * The host calls the overridden ModalBaseFragment hooks (onBackPressed, onEnteredForeground,
 * onDimBackgroundPressed, onAuthenticateStateChanged). Their return values and side effects decide
 * whether this screen closes or only changes its own state.
 */
class VideoDetailFragment : ModalBaseFragment() {

    /**
     * An action that needs access is stored in lastAuthorizedAction before the access check runs.
     * Once access is granted, onAccessGranted replays the matching step: download, watchlist
     * toggle or comment permissions.
     */
    enum class AuthorizedAction {
        DOWNLOAD,
        COMMENT,
        MY_LIST,
    }

    companion object {

        /**
         * The start timeouts are in milliseconds: 25 * 1000 = 25000 ms while a cast session is
         * connected and 15000 ms for local playback. startPlaybackTimeout picks one, and
         * restartPlayback posts a TimeoutException to the controls when that delay passes.
         */
        private const val START_CAST_PLAYBACK_TIMEOUT = 25 * 1000L
        private const val START_LOCAL_PLAYBACK_TIMEOUT = 15 * 1000L

        /**
         * The launch code and the loading code read and write the bundle with string literals
         * equal to these values. Renaming a constant alone therefore does not change the keys that
         * are actually used.
         */
        const val TAG = "tv.vhx.video.VideoDetailFragment"
        const val VIDEO_ID_EXTRA = "VideoDetail.videoId"
        const val TVOD_ID_EXTRA = "VideoDetail.tvodId"
        const val COLOR_EXTRA = "VideoDetail.color"
        const val FULLSCREEN_EXTRA = "VideoDetail.fullscreen"
        const val PURCHASE_BUTTON_TEXT_EXTRA = "VideoDetail.purchaseButtonText"
        const val COLLECTION_ID_EXTRA = "VideoDetail.collectionId"
        const val NO_SHARE_EXTRA = "VideoDetail.hideShare"
        const val NO_WATCHLIST_EXTRA = "VideoDetail.noWatchlist"
        const val AUTOPLAY_EXTRA = "VideoDetail.autoplay"
        const val FIXED_FULLSCREEN_EXTRA = "VideoDetail.FixedFullscreen"
        /**
         * Used for the fades of the play button and of the preview thumbnail, 200 ms each.
         */
        private const val FADE_DURATION = 200L
        private const val ANIMATION_DURATION = 200L

        /**
         * Each tag serves both as the fragment tag and as the back-stack name.
         * popCommentDetailFragmentIfNeeded pops by this name inclusively, so every stacked comment
         * detail goes in one call.
         */
        private const val METADATA_SEARCH_FRAGMENT_TAG = "tv.vhx.video.metadata.MetadataSearchFragment"
        private const val COMMENT_FRAG_TAG = "tv.vhx.comment.CommentDetailFragment"

        /**
         * @param videoId the ID of the video to be displayed
         * @param collectionId the ID of the collection that the video is a part of
         * @param onFullscreen whether the video should open in fullscreen, if permitted
         * @param isDeepLink whether the video was opened from a link, which starts its playback
         */
        fun newInstance(
            videoId: Long,
            collectionId: Long? = null,
            onFullscreen: Boolean = false,
            tvodId: Long? = null,
            purchaseButtonText: String? = null,
            isDeepLink: Boolean = false
        ): VideoDetailFragment {

            // Builds the arguments bundle on a new instance. currentTrackInfo is set before any
            // network work so that startPlayer and loadNewVideo already know which video id this
            // screen stands for.
            return VideoDetailFragment().apply {
                val argBundle = Bundle()

                // Track the requested video before its details are loaded
                currentTrackInfo = TrackInfo(videoId)

                argBundle.putLong("VideoDetail.videoId", videoId)
                // Fullscreen is stored only when the no-argument PermissionManager.hasPermission()
                // passes. For example, onFullscreen = true without permission stores false, and
                // the screen opens in its preview layout.
                argBundle.putBoolean("VideoDetail.fullscreen", onFullscreen && PermissionManager.hasPermission())
                collectionId?.let { id -> argBundle.putLong("VideoDetail.collectionId", id) }
                // A TVOD parent also forces the no-watchlist flag, which setupTopBar reads to hide
                // the watchlist button for videos opened from a TVOD.
                tvodId?.let {
                    argBundle.putLong("VideoDetail.tvodId", it)
                    argBundle.putString("VideoDetail.purchaseButtonText", purchaseButtonText)
                    argBundle.putBoolean("VideoDetail.noWatchlist", true)
                }
                // A deep link asks for the video itself, so it plays as soon as access allows.
                if (isDeepLink) argBundle.putBoolean("VideoDetail.autoplay", true)

                arguments = argBundle
            }
        }

        /**
         * @param videoId the ID of the video to be displayed
         */
        fun newInstanceForTrailer(videoId: Long): VideoDetailFragment {

            // Trailers carry only the video id and the fixed-fullscreen flag. loadVideoInfo turns
            // that flag into fixedFullscreenMode and hideTopControls, onCreate turns off the modal
            // layout, and the track info is sent with the TRAILER content type.
            return VideoDetailFragment().apply {
                val argBundle = Bundle()

                argBundle.putLong("VideoDetail.videoId", videoId)
                argBundle.putBoolean("VideoDetail.FixedFullscreen", true)

                arguments = argBundle
            }
        }
    }

    /**
     * Read from the color extra by loadVideoInfo, keeping only values of zero or more; a missing
     * key gives -1 and so null. When set, it tints the tab indicator and the track accent and is
     * passed on to the next video in goToVideo.
     */
    private var customAccentColor: Int? = null

    /**
     * This object is given to the player in setupPlayer, so the player and this fragment share one
     * fullscreen state. isFullscreen() reads from it.
     */
    internal val vhxFullscreenBehavior = VHXFullscreenBehavior(false)

    /**
     * The window's system UI flags are captured in onViewCreated and written back in
     * onDestroyView. The elvis operator keeps an earlier capture when the decor view cannot be
     * reached.
     */
    private var initialSystemUiVisibilityFlags: Int? = null

    /**
     * Set to true just before the player service is asked to destroy the player, and set back to
     * false in each onResume.
     */
    internal var cancelLoading = false
    /**
     * Set by the minimize button or a tap on the dim background. It makes the next back press
     * close the screen instead of walking back through videoHistoryBackStack.
     */
    private var closeNoHistory = false
    private var concurrentViewingDialog: DialogFragment? = null
    private lateinit var constraints: VideoDetailConstraints
    /**
     * Guards onVideoEnded against handling the same ending twice. Cleared by loadNewVideo and by
     * the replay path in onPlayerContainerClicked.
     */
    private var ended = false
    /**
     * Serves as the fallback start position when the play-state request fails, and as the start
     * position in fixed fullscreen mode. resetPlayState zeroes it.
     */
    private var initialTime = 0L
    private var lastAuthorizedAction: AuthorizedAction? = null
    private var shouldGoToNextVideo = false
    private var videoPagerAdapter: VideoPagerAdapter? = null
    /**
     * Set whenever this screen pauses a playing player (collapse, dismiss, stopPlaybackIfNeeded).
     * onResume and the end of expand() read it, resume playback and clear it again.
     */
    private var wasPlaying = false
    /**
     * Captured in handleForbiddenAction, so returning to the foreground can restart an ad that the
     * access gate interrupted.
     */
    private var wasPlayingAd = false
    /**
     * Passed to the player service in startPlayer. loadNewVideo compares its trackID with the
     * requested id to skip reloading the same video.
     */
    private var currentTrackInfo: TrackInfo? = null
    private val disposables = CompositeDisposable()

    /**
     * Each view is typed as nullable, so every use goes through ?. and does nothing when the
     * lookup yields null, for example when there is no view yet or it has been torn down.
     */
    private val container: ConstraintLayout? by lazyBind(R.id.container)
    private val video_top_bar: VHXVideoActionBar? by lazyBind(R.id.video_top_bar)
    private val comment_box: CommentBox? by lazyBind(R.id.comment_box)
    private val video_error_view: VideoErrorView? by lazyBind(R.id.video_error_view)
    private val video_detail_loading: FrameLayout? by lazyBind(R.id.video_detail_loading)
    internal val video_wrapper: FrameLayout? by lazyBind(R.id.video_wrapper)
    private val metadata_cast_and_crew: RecyclerView? by lazyBind(R.id.metadata_cast_and_crew)
    private val collapsed_close_button: ImageButton? by lazyBind(R.id.collapsed_close_button)
    private val video_player_container: CardView? by lazyBind(R.id.video_player_container)
    private val video_thumbnail_collapsed: ImageView? by lazyBind(R.id.video_thumbnail_collapsed)
    private val collapsed_info_container: LinearLayout? by lazyBind(R.id.collapsed_info_container)
    private val outer_seek_bar: AppCompatSeekBar? by lazyBind(R.id.outer_seek_bar)
    private val tab_layout: TabLayout? by lazyBind(R.id.tab_layout)
    private val view_pager: ViewPager? by lazyBind(R.id.view_pager)
    internal val metadata_parent_title: TextView? by lazyBind(R.id.metadata_parent_title)
    private val video_info_title: TextView? by lazyBind(R.id.video_info_title)
    private val collapsed_title: TextView? by lazyBind(R.id.collapsed_title)
    private val video_info_subtitle: TextView? by lazyBind(R.id.video_info_subtitle)
    private val collapsed_subtitle: TextView? by lazyBind(R.id.collapsed_subtitle)
    private val tags_metadata_title: TextView? by lazyBind(R.id.tags_metadata_title)
    private val tags_metadata: TextView? by lazyBind(R.id.tags_metadata)
    private val video_expandable_description: ExpandableTextView? by lazyBind(R.id.video_expandable_description)
    internal val view_less_textview: TextView? by lazyBind(R.id.view_less_textview)
    internal val metadata_container: LinearLayout? by lazyBind(R.id.metadata_container)
    private val video_thumbnail: ImageView? by lazyBind(R.id.video_thumbnail)
    private val info_scrollview: NestedScrollView? by lazyBind(R.id.info_scrollview)
    private val info_and_tabs_bar_layout: AppBarLayout? by lazyBind(R.id.info_and_tabs_bar_layout)
    private val buffering_progress_bar: ProgressBar? by lazyBind(R.id.buffering_progress_bar)
    private val play_button: ImageView? by lazyBind(R.id.play_button)
    private val purchase_button_group: LinearLayout? by lazyBind(R.id.purchase_button_group)
    private val purchase_button: Button? by lazyBind(R.id.purchase_button)
    /**
     * The handler runs on the main looper and holds the pending playback-start timeout. Content
     * start, errors, onStop and a new video call removeCallbacksAndMessages(null), which drops
     * every pending post, so a late TimeoutException cannot fire against a video that is already
     * playing.
     */
    internal val timeoutHandler: Handler by lazy { Handler(Looper.getMainLooper()) }
    private val compositeDisposable = CompositeDisposable()
    internal val cinematicFadeViewHandler: Handler by lazy(CinematicFadeHandlerFactory)

    /**
     * Set to true when startPlayer begins and to false on onContentStarted or a new video.
     * Together with started, it makes repeated startPlayer calls return early.
     */
    internal var isLoadingVideo: Boolean = false

    internal var fixedFullscreenMode: Boolean = false

    /**
     * Assigned in startPlayer from the service's player load. Every use is null-safe because no
     * player exists until playback has been requested.
     */
    internal var player: VHXVideoPlayer? = null

    /**
     * Set by loadVideo once video, text tracks and play state have all arrived, and cleared by
     * loadNewVideo. While it is null, the playWhenReady setter and most setup paths do nothing.
     */
    var video: OttVideo? = null
        private set

    private val productApiClient: VimeoOTTApiClient.ProductApiClient = VimeoOTTApiClient.brandedProductApiClient

    // Pairs of video id and up next collection id, used to go back to previous media
    private val videoHistoryBackStack = Stack<Pair<Long, Long?>>()

    /**
     * setupPlayer adds this listener to the player and onDestroy removes it.
     */
    private val vhxVideoPlayerListener = object : VHXVideoPlayer.VHXVideoPlayerListener {

        override fun onStartedLoadingVideo() {
            // The buffering indicator is skipped for live events that are pending or have ended.
            // For those, setupPlayer has the controls show a message instead of a spinner.
            activity?.takeUnless { video?.isLiveAndPendingOrEnded == true }?.runOnUiThread {
                player?.controls?.onVideoPlayerStartedBuffering()
            }
        }

        override fun onAdStarted() {
            showVideoWrapper()
        }

        override fun onAdFinished() {
        }

        // The order matters here. The loading flag is cleared and the start timeout is cancelled
        // so that no TimeoutException follows a successful start. stopPlaybackIfNeeded then runs
        // with its default isFragmentPaused = !isResumed(), which pauses content that starts while
        // the screen is collapsed, dismissed or not resumed.
        override fun onContentStarted() {
            showVideoWrapper()
            isLoadingVideo = false
            timeoutHandler.removeCallbacksAndMessages(null)
            hideErrorMessage()
            stopPlaybackIfNeeded()
        }

        override fun onContentPaused() {
        }

        override fun onContentResumed() {
        }

        // On the first decryption error, the shared OttStreamProvider.forceSdQuality flag is
        // switched on and the same stream is reloaded at the current timecode. Nothing here
        // switches the flag back, so later loads keep it. If the error repeats, a dialog appears
        // only when the cause is a MediaCodec.CryptoException, and the screen then goes back.
        override fun onDecryptionError(exception: Exception) {
            if (!OttStreamProvider.forceSdQuality) {
                OttStreamProvider.forceSdQuality = true
                val playbackInfo = player?.playbackInfo
                if(playbackInfo != null) {
                    player?.loadVideo(PlaybackInfo.Builder(playbackInfo.streamProvider, playbackInfo).setInitialTime(player!!.currentTimecode).build())
                    player?.startPlayback()
                }
            } else {
                context?.let { context ->
                    exception.cause.takeIf {
                            e -> e is MediaCodec.CryptoException
                    }?.let {
                        (it as MediaCodec.CryptoException).showErrorDialog(context, DecryptionErrorAction(this@VideoDetailFragment, exception))
                    }
                }
                onBackPressed()
            }
        }

        override fun onCastStateChanged(isCasting: Boolean) {
        }

        // A stale error view is cleared as soon as the player starts buffering again.
        override fun onBufferingStateChanged(isBuffering: Boolean) {
            if(isBuffering) {
                hideErrorMessage()
            }
        }

        override fun onContentFinished() {
        }
    }

    internal val vimeoPlayerControlsListener: VimeoPlayerControls.VimeoPlayerControlsListener = object : VimeoPlayerControls.VimeoPlayerControlsListener {
        // The popup always describes the first up-next item. When its remaining time reaches zero
        // or below and the fragment is still attached, the popup hides itself.
        override fun setupContinuousPopupForNextMedia(continuousPopupView: ContinuousPopupView) {
            videoPagerAdapter?.upNextItems?.firstOrNull()?.let { nextVideo ->
                continuousPopupView.title = nextVideo.title
                ImageHelper.load(continuousPopupView.thumbnailImageView, nextVideo.thumbnails?.aspectRatio16by9?.small)
                continuousPopupView.setOnRemainingTimeUpdatedListener { remainingTime ->
                    ContinuousPopupTextUpdater(this@VideoDetailFragment, continuousPopupView).invoke(remainingTime)
                    if (remainingTime <= 0 && isAdded) {
                        continuousPopupView.visibility = View.GONE
                    }
                }
            }
        }

        // The stored track choice for this video is looked up. The first closed-caption track is
        // passed as the default, and the preferences decide between the stored choice, the default
        // and none.
        override fun onSubtitlesAvailable() {
            val videoId = video?.id ?: return
            val playbackInfo = player?.playbackInfo ?: return
            val defaultTextTrack = player?.textTracks?.firstOrNull { it.isClosedCaption }
            val textTrackId = VHXApplication.preferences.getTextTrackId(videoId, playbackInfo.textTracks, defaultTextTrack)
            player?.selectedTextTrackId = textTrackId
        }

        override fun onSubtitlesButtonPressed() {
            context?.let { context ->
                val subTitleOptions = mutableListOf(VHXApplication.getString(R.string.video_player_dialog_select_subtitle_disable_option_text))
                // This return exits onSubtitlesButtonPressed itself, so no dialog appears before
                // the video has loaded.
                val videoId = video?.id ?: return
                player?.textTracks?.let { textTracks ->
                    textTracks.forEach { subTitleOptions.add(it.label) }

                    val defaultTextTrack = player?.textTracks?.firstOrNull { it.isClosedCaption }
                    val textTrackId = player?.playbackInfo?.let { playbackInfo ->
                        VHXApplication.preferences.getTextTrackId(videoId, playbackInfo.textTracks, defaultTextTrack)
                    }

                    // The checked row is the track whose id matches the stored choice, or whose
                    // label matches the cast session's current track name, ignoring case. It is
                    // shifted by one because row 0 is the disable option. For example, with tracks
                    // [en, es] and es stored, the index is 1 and the checked row is 2; with no
                    // match, the -1 becomes 0 and disable is checked.
                    var checkedItem = textTracks.indexOfFirst { textTrack ->
                        textTrack.id == textTrackId || textTrack.label.equals(castManager?.getCurrentTextTrackName(), ignoreCase = true)
                    }
                    ++checkedItem
                    val builder = AlertDialog.Builder(context, R.style.ThemedDialog)
                    builder.setTitle(R.string.video_player_dialog_select_subtitle_title_text)
                    builder.setSingleChoiceItems(subTitleOptions.toTypedArray(), checkedItem) { dialog, which ->
                        // Index 0 is the disable option, so it maps to no text track
                        val selectedTextTrackId = textTracks.getOrNull(which - 1)?.id
                        player?.selectedTextTrackId = selectedTextTrackId
                        VHXApplication.preferences.setTextTrackId(videoId, selectedTextTrackId)
                        dialog.dismiss()
                    }.create()
                    // Fullscreen is applied again after the dialog closes, but only when the
                    // player still reports fullscreen.
                    builder.setOnDismissListener {
                        if (player?.isFullscreen() == true) {
                            player?.enterFullscreen()
                        }
                    }
                    builder.show()
                }
            }
        }

        // playNext is stored on every call, so the last caller decides whether an up-next video
        // follows. The rest runs only once per ending.
        override fun onVideoEnded(hasEnded: Boolean, playNext: Boolean) {
            shouldGoToNextVideo = playNext

            // This may get called multiple times, so guard against resetting the layout more than once
            if (!ended) {
                ended = true
                // In picture-in-picture the ending is only marked. The layout and the play state
                // stay untouched, and ended stays true.
                if (this@VideoDetailFragment.isInPictureInPictureMode()) {
                    return
                }

                // Always reset the video state
                video?.let {
                    resetPlayState(it)
                }

                // The next video plays only when continuous play was asked for and the adapter has
                // up-next items. Otherwise the player is reset to the play button and fullscreen
                // is left. In fixed fullscreen mode the screen is closed, because a trailer has no
                // preview layout to fall back to.
                if (shouldGoToNextVideo && videoPagerAdapter?.upNextItems?.isNotEmpty() == true) {
                    goToNextMedia()
                } else {
                    if (!fixedFullscreenMode) {
                        player?.controls?.hideAllControls()
                    }
                    started = false
                    resetPlayer()
                    if (isFullscreen()) {
                        player?.toggleFullscreen()
                    }
                    if (fixedFullscreenMode) {
                        activity?.onBackPressed()
                    }
                }
            }
        }

        override fun onFullscreen(fullscreen: Boolean) {
            refreshLayout(fullscreen)
            comment_box?.hideKeyboard()
        }

        // countsAsGoingForward pushes the current video onto the history, so the previous-media
        // control can return to it.
        override fun goToNextMedia() {
            videoPagerAdapter?.upNextItems?.getOrNull(0)?.let {
                goToVideo(it.id, it.upNextCollectionId, countsAsGoingForward = true)
            }
        }

        // onBackPressed reaches this only when the history is not empty, because the branch before
        // its else catches the empty case.
        override fun goToPreviousMedia() {
            val lastVideo = videoHistoryBackStack.pop()
            goToVideo(lastVideo.first, lastVideo.second)
        }

        // The minimize button shows when controls are visible outside picture-in-picture, or
        // whenever the error view is on screen. The top bar title appears only for live video in
        // fullscreen without an ad. The outer seek bar thumb shows only for loaded, non-live
        // content with visible controls.
        override fun onControlsVisibilityChanged(isShowing: Boolean) {
            val playingAd = player?.isDisplayingAd() ?: false
            val live = video?.isLiveVideo ?: false
            val showMinimizeButton = (!this@VideoDetailFragment.isInPictureInPictureMode() && isShowing) || video_error_view?.isShown ?: false
            video_top_bar?.setMinimizeButtonVisible(showMinimizeButton)
            video_top_bar?.setActionButtonsVisible(showMinimizeButton && !playingAd)
            video_top_bar?.setTitleVisible(showMinimizeButton && live && isFullscreen() && !playingAd)
            if (!this@VideoDetailFragment.isInPictureInPictureMode() && isShowing && !isLoadingVideo && !live) {
                outer_seek_bar?.showThumb()
            } else {
                outer_seek_bar?.hideThumb()
            }
        }

        // Sends a play state of 0 with the player's duration in seconds, so the next open starts
        // from the beginning. Request errors are only printed. The subscription is held in
        // disposables, which onDestroy clears.
        fun resetPlayState(video: OttVideo) {
            // Reset the play state so the video starts from the beginning next time
            activity?.runOnUiThread {
                VimeoOTTApiClient.product(BrandedManager.brandedProduct).video(video.id)
                        .updatePlayState(0, player?.videoDuration?.seconds)
                        .subscribeBy(onError = { it.printStackTrace() })
                        .addTo(disposables)
                initialTime = 0
            }
        }

        // The pending start timeout is cancelled first. The branches are checked in order: a
        // response code of 5100 opens the concurrent-viewing dialog; a forbidden error goes to the
        // purchase dialog or to a fresh access check; a live-playback error that is not an
        // OttLiveStreamPlaybackFailedException is dropped without logging; everything else is
        // logged.
        override fun onError(ex: Exception) {
            timeoutHandler.removeCallbacksAndMessages(null)

            val errorResponse = ex.errorResponse
            if(errorResponse != null && errorResponse.code == 5100) {
                showConcurrentViewingDialog(errorResponse)
            }
            else if (ex.isForbiddenException) {
                video_top_bar?.setMinimizeButtonVisible(true)
                if (parentTvodId != null) {
                    getHomeActivity()?.closeVideoAndOpenPurchaseDialog()
                } else {
                    lastAuthorizedAction = null
                    checkUserAccess()
                }
            } else if((player?.playbackInfo?.isLive == true) && ex !is OttLiveStreamPlaybackFailedException ){
                return
            }
            else {
                AnalyticsClient.logException(ex)

                // Detect if this was an error related to subtitles
                if (ex.isSubtitlesRelated()) {
                    val playbackInfo = player?.playbackInfo
                    if(playbackInfo != null) {
                        VHXApplication.preferences.setTextTrackId(playbackInfo.videoId, null)
                        VHXApplication.showToast(R.string.video_player_load_subtitles_error)
                        player?.loadVideo(PlaybackInfo.Builder(playbackInfo.streamProvider, playbackInfo).setInitialTime(player!!.currentTimecode).build())
                        player?.startPlayback()
                        return
                    }
                }
                // Errors caused by a MediaCodec.CryptoException get no error view here;
                // onDecryptionError handles that case with its own dialog or retry.
                if(ex.cause !is MediaCodec.CryptoException){
                    showErrorMessage(ex)
                }
            }
        }
    }

    internal fun isFullscreen(): Boolean = vhxFullscreenBehavior.isFullscreen()

    internal val startPlaybackTimeout: Long
        get() {
            return if (isConnectedToChromecast()) {
                START_CAST_PLAYBACK_TIMEOUT
            } else {
                START_LOCAL_PLAYBACK_TIMEOUT
            }
        }

    /**
     * The setter calls startPlayer before it stores the field, and only once a video is loaded.
     * While video is null, setting it to true only records the wish, which loadVideo checks after
     * its load finishes or fails.
     */
    internal var playWhenReady = false
        set(value) {
            if(value && video != null) {
                startPlayer()
            }

            field = value
        }

    /**
     * Each read asks the home activity for the cast manager and stores the result in the callback.
     * The getter returns the field as it stands when it runs, so a manager delivered later is seen
     * only on a later read.
     */
    private var castManager: CastManager? = null
        get() {
            getHomeActivity()?.requestCastManager { manager ->
                this.castManager = manager
            }
            return field
        }

    /**
     * On tablets the modal layout is used by default. Autoplay needs the autoplay flag (defaulting
     * to the user preference), the fullscreen flag and no cast session. The result overwrites the
     * fullscreen flag: with autoplay on and fullscreen asked for while casting, fullscreen becomes
     * false and the enter transition is postponed.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        useModalLayout = Device.type == Device.Type.TABLET

        val args = arguments ?: return

        val shouldAutoplay = args.getBoolean(
            "VideoDetail.autoplay", VHXApplication.preferences.autoplay) &&
                args.getBoolean("VideoDetail.fullscreen", false) &&
                !isConnectedToChromecast()

        args.putBoolean("VideoDetail.fullscreen", shouldAutoplay)

        if (args.getBoolean("VideoDetail.FixedFullscreen", false)) {
            useModalLayout = false
        } else if (!args.getBoolean("VideoDetail.fullscreen", false)) {
            postponeEnterTransition()
            postponedEnterAnimation = true
        }
    }

    /**
     * The autoplay flag is read with the preference as its default and then written back, so later
     * reads of the arguments see a fixed value.
     */
    override fun onResume() {
        super.onResume()

        // Keep the display awake
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        cancelLoading = false

        arguments?.let { args ->
            autoPlay = args.getBoolean(
                "VideoDetail.autoplay",
                VHXApplication.preferences.autoplay)

            args.putBoolean("VideoDetail.autoplay", autoPlay)
        }

        val visibleFragment = findCommentDetailFragment()
                ?: getHomeActivity()?.findSubscriptionFragment()
        val commentDetailVisible = visibleFragment != null

        // A comment detail that belongs to a different video is popped with everything stacked
        // above it, so an old thread does not stay over the new video.
        val commentDetailFragment = visibleFragment as? CommentDetailFragment
        if(commentDetailFragment != null) {
            val commentVideoId = commentDetailFragment.arguments?.getLong("CommentDetailFragment.CommentVideoId")
            if(commentVideoId != video?.id) {
                // clear all detail fragments
                childFragmentManager.popBackStack("tv.vhx.comment.CommentDetailFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE)
            }
        }

        // Playback resumes only if this screen paused it and the video has not ended. The screen
        // must not be collapsed or dismissed, and no comment detail or subscription screen may be
        // on top. While casting, the remote player is left alone.
        if (!isConnectedToChromecast() && !commentDetailVisible) {
            if (wasPlaying && !ended && !isCollapsed() && !isDismissed()){
                player?.play()
                wasPlaying = false
            }
        }

        // Refresh the comments if returning to the fragment.
        videoPagerAdapter?.refreshComments()

        // Force fullscreen on resume if necessary
        if (isFullscreen()) {
            player?.enterFullscreen()
        }

        // When the unlocked products change, refresh the comment box.
        AccessApiClient.unlockedProductIdsLiveData.observe(viewLifecycleOwner, Observer {
            comment_box?.updateCommentBoxPermissions()
        })
    }

    /**
     * When the caller passes a transition name, the thumbnail becomes the shared element. The
     * player container is excluded from the image-scale transition, and the rest fades in after a
     * 50 ms delay over 250 ms.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflate(inflater, R.layout.fragment_video_detail, container)
        rootView?.let {
            val thumbnail = rootView.findViewById<View>(R.id.video_thumbnail)
            val transitionName = arguments?.getString("transition_name")
            thumbnail?.let { vhxThumb ->
                if (!transitionName.isNullOrEmpty()) {
                    ViewCompat.setTransitionName(vhxThumb, transitionName)

                    sharedElementEnterTransition = TransitionInflater.from(
                        requireContext()
                    )
                        .inflateTransition(R.transition.image_scale_transition)
                        .excludeTarget(R.id.video_player_container, true)
                        .excludeChildren(R.id.video_player_container, true)
                    enterTransition = Fade()
                        .setStartDelay(50)
                        .setDuration(250)
                }
            }

        }
        return rootView
    }

    /**
     * The constraints must be built here, before refreshLayout and before any collapsed or
     * dismissed check, because those read its state. fixedFullscreenMode and shouldGoFullscreen
     * are read before loadVideoInfo sets them below, so they reflect any earlier load. On phones
     * without those modes the activity is locked to portrait.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initialSystemUiVisibilityFlags =
            activity?.window?.decorView?.systemUiVisibility
                ?: initialSystemUiVisibilityFlags

        container?.let {
            constraints = VideoDetailConstraints(
                container = it,
                modalWidth = modalWidth
            )
        }

        if (Device.type == Device.Type.TABLET) {
            val bezel = resources.getDimensionPixelSize(R.dimen.phone_browse_padding)
            info_scrollview?.setPadding(
                top = bezel,
                right = bezel,
                left = bezel)

            view_pager?.setPadding(
                left = bezel,
                right = bezel)
        } else if(!fixedFullscreenMode && !shouldGoFullscreen) {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        setupViews()

        arguments?.let { loadVideoInfo(it) }

        refreshLayout(isFullscreen())
    }

    /**
     * stopPlaybackIfNeeded(true) treats the fragment as paused even though isResumed() may still
     * be true at this point. While casting, the current up-next list replaces the service's cast
     * playlist, so the remote side keeps the queue after this screen pauses.
     */
    override fun onPause() {
        super.onPause()

        // Pause the player if it is playing
        stopPlaybackIfNeeded(true)

        // Send the "up next" list to the Chromecast device.
        if (isConnectedToChromecast()) {
            getHomeActivity()?.requestVHXPlayerService { service ->
                service.castPlaylist.clear()
                videoPagerAdapter?.upNextItems?.let { upNextItems ->
                    service.castPlaylist.addAll(upNextItems)
                }
            }
        }

        // Allow the display to sleep again
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onStop() {
        super.onStop()

        // Unlike onPause, this uses the default isFragmentPaused = !isResumed(). The start timeout
        // is dropped so it cannot fire while the screen is stopped.
        stopPlaybackIfNeeded()
        timeoutHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Undoes the fullscreen window state and restores the UI flags captured in onViewCreated, so
     * the rest of the app is not left without system bars.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        // remove full screen mode if active
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        initialSystemUiVisibilityFlags?.let { flags ->
            activity?.window?.decorView?.systemUiVisibility = flags
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        player?.removeListener(vhxVideoPlayerListener)
        disposables.clear()
    }

    /**
     * When entering in fullscreen or trailer mode, a black view is added over the layout once, the
     * window switches to fullscreen UI flags, and the fade-in animation is returned, so the
     * preview layout never flashes before playback. The view is kept in cinematicFadeView for
     * later fade-out.
     */
    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
        val args = arguments
        if(args != null) {
            if(enter && (args.getBoolean("VideoDetail.FixedFullscreen", false) || args.getBoolean("VideoDetail.fullscreen", false))) {
                if(cinematicFadeView == null) {
                    val parent = view as? ViewGroup
                    if(parent != null) {
                        activity?.window?.decorView?.systemUiVisibility = VHXFullscreenBehavior.getSystemUiFullscreenFlags(activity!!)
                        val fadeView = View(parent.context).apply {
                            setBackgroundColor(Color.BLACK)
                        }
                        cinematicFadeView = fadeView
                        parent.addView(fadeView)
                        return AnimationUtils.loadAnimation(parent.context, R.anim.fade_in)
                    }
                }
            }
        }

        // Leaving a tablet modal uses the slow fade-out animation. All other cases use the
        // default.
        return if (!enter && Device.type == Device.Type.TABLET && useModalLayout) {
            AnimationUtils.loadAnimation(context, R.anim.slow_fade_out)
        } else {
            super.onCreateAnimation(transit, enter, nextAnim)
        }
    }

    /**
     * The work goes through the main-thread scheduler instead of running inline, so refreshLayout
     * runs after this callback returns. Picture-in-picture always gets the full-screen layout.
     * Otherwise the layout is full screen only when the player is in fullscreen and the new
     * orientation is landscape.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        AndroidSchedulers.mainThread().scheduleDirect {
            if (isInPictureInPictureMode()) {
                refreshLayout(transitionToFullscreen = true)
            } else {
                val isLandscape: Boolean = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
                refreshLayout(isFullscreen() && isLandscape)
            }
        }
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode)

        if (isInPictureInPictureMode) {
            video_top_bar?.visibility = View.INVISIBLE
            refreshLayout(transitionToFullscreen = true)
        } else {
            video_top_bar?.visibility = View.VISIBLE
            refreshLayout(isFullscreen())
        }

        // After leaving picture-in-picture, the play button comes back only if playback never
        // started and the player is not playing.
        if (!isInPictureInPictureMode && !started && player?.isPlaying == false) {
            showPlayButton()
        }
    }

    /**
     * Returning true means the press was handled here; false lets the host pop this screen.
     * Branches are tried in order: pop a comment detail, expand from collapsed, close from
     * dismissed, leave fullscreen, dismiss over metadata search, close when there is no history
     * mode, close and destroy the player, or else go back one video in the history.
     */
    override fun onBackPressed(): Boolean {
        when {
            popCommentDetailFragmentIfNeeded() -> {
                videoPagerAdapter?.refreshComments()
            }
            isCollapsed() -> {
                closeMetadataSearch()
            }
            isDismissed() -> {
                container?.isTransitionGroup = false

                if (Device.getType() == Device.Type.PHONE) {
                    returnTransition = Slide()
                }

                sharedElementReturnTransition = Fade().setDuration(0).excludeTarget(R.id.video_thumbnail, true).excludeTarget(R.id.video_player_container, true).excludeTarget(R.id.video_info_container, true)

                return false
            }
            isFullscreen() -> when {
                closeNoHistory || fixedFullscreenMode -> {
                    // When closing straight from fullscreen, the close waits for the fullscreen
                    // state to change. The one-shot listener removes itself and then sends the
                    // activity's back press, so fullscreen is left before the screen is popped.
                    vhxFullscreenBehavior.addOnFullscreenStateChangedListener(object : FullscreenBehavior.OnFullscreenStateChangedListener {
                        override fun onChange(isFullscreen: Boolean) {
                            vhxFullscreenBehavior.removeOnFullscreenStateChangedListener(this)
                            activity?.onBackPressed()
                        }
                    })
                    vhxFullscreenBehavior.exitFullscreen()
                }
                else -> player?.toggleFullscreen()
            }
            childFragmentManager.findFragmentByTag(METADATA_SEARCH_FRAGMENT_TAG) != null -> {
                dismissPlayerContainer()
                (childFragmentManager.findFragmentByTag(METADATA_SEARCH_FRAGMENT_TAG) as? MetadataSearchFragment)?.refreshIfEmpty()
            }
            !isFullscreen() && (closeNoHistory || fixedFullscreenMode) -> {
                if (videoHistoryBackStack.isNotEmpty()) {
                    returnTransition = Slide()
                    sharedElementReturnTransition = Fade().excludeTarget(R.id.video_thumbnail, true)
                }
                disposables.clear()
                return false
            }
            isCollapsed() || isDismissed() || videoHistoryBackStack.isEmpty() -> {
                // While casting, the player service is left running so remote playback continues
                // after this screen closes.
                if (isConnectedToChromecast()) return false
                cancelLoading = true
                getHomeActivity()?.requestVHXPlayerService { service -> service.destroyPlayer() }
                disposables.clear()
                return false
            }
            else -> vimeoPlayerControlsListener.goToPreviousMedia()
        }
        return true
    }

    /**
     * An ad interrupted by the access gate resumes when the app returns to the foreground, unless
     * the screen is collapsed or dismissed.
     */
    override fun onEnteredForeground() {
        if (wasPlayingAd && !(isCollapsed() || isDismissed())) {
            player?.play()
        }
        super.onEnteredForeground()
    }

    /**
     * A tap outside the modal closes the screen instead of walking back through the video history.
     */
    override fun onDimBackgroundPressed(): Unit? {
        closeNoHistory = true
        return super.onDimBackgroundPressed()
    }

    /**
     * Signing in can unlock the current video, so the stored authorized action is replayed and the
     * comment box refreshes its permissions.
     */
    override fun onAuthenticateStateChanged(isAuthenticated: Boolean) {
        if (PermissionManager.hasPermission(video)) {
            onAccessGranted()
        }

        comment_box?.updateCommentBoxPermissions()
    }

    /**
     * Nothing happens while casting, and casting players are never paused. The player is paused
     * when a subscription screen is open, when the screen is collapsed or dismissed, or when
     * playback runs while the fragment is paused without an error, without picture-in-picture and
     * without background audio. For example, pausing the screen with background audio on keeps
     * playing. A fragment being removed also has its player destroyed.
     */
    private fun stopPlaybackIfNeeded(isFragmentPaused: Boolean = !isResumed()) =
            getHomeActivity()?.takeIf { !isConnectedToChromecast() }?.requestVHXPlayerService { vhxPlayerService ->
                vhxPlayerService.currentPlayer?.takeIf { !it.isCasting() }?.apply {
                    val needsToPause = getHomeActivity()?.findSubscriptionFragment() != null
                            || isCollapsed()
                            || isDismissed()
                            || (isPlaying == true && !ended && isFragmentPaused && video_error_view?.isShown != true && !isInPictureInPictureMode() && !VHXApplication.preferences.backgroundAudio)
                    this@VideoDetailFragment.debugLog("is playing: $isPlaying, is paused: $isFragmentPaused")
                    if (needsToPause) {
                        wasPlaying = true
                        pause()
                    }
                }

                if (isRemoving && !isConnectedToChromecast()) {
                    cancelLoading = true
                    vhxPlayerService.destroyPlayer()
                }
            }

    /**
     * The full-screen branch adds the window fullscreen flag and uses 48dp sides and 24dp top
     * padding on the top bar and controls, without modal. Otherwise tablets go back to modal,
     * padding drops to 8dp, and the expanded constraints are applied unless the screen is
     * collapsed or dismissed. Both branches use the lateinit constraints, so this must run after
     * onViewCreated.
     */
    private fun refreshLayout(transitionToFullscreen: Boolean) {
        val controlsView: View? = player?.controls?.view?.findViewById(R.id.bottom_bar_layout)
        val sidePadding = VHXApplication.res.getDimensionPixelSize(R.dimen.margin_8dp)

        if (transitionToFullscreen || fixedFullscreenMode) {
            activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            constraints.applyConstraints(VideoDetailConstraints.State.FULL_SCREEN)
            val sidePaddingFullscreen = VHXApplication.res.getDimensionPixelSize(R.dimen.margin_48dp)
            val sidePaddingFullscreenTop = VHXApplication.res.getDimensionPixelSize(R.dimen.margin_24dp)
            video_top_bar?.setPadding(sidePaddingFullscreen - sidePadding, sidePaddingFullscreenTop, sidePaddingFullscreen, 0)
            controlsView?.setPadding(sidePaddingFullscreen, 0, sidePaddingFullscreen, sidePaddingFullscreenTop)
            useModalLayout = false
        } else {
            useModalLayout = Device.getType() == Device.Type.TABLET
            video_top_bar?.setPadding(0, 0, sidePadding, 0)
            controlsView?.setPadding(sidePadding, 0, sidePadding, 0)
            if (!(isCollapsed() || isDismissed())) {
                video_detail_loading?.apply {
                    // Applying the constraints resets the loading view, so keep its visibility
                    val visibility: Int = getVisibility()
                    constraints.applyConstraints(VideoDetailConstraints.State.EXPANDED)
                    setVisibility(visibility)
                }
            }
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
    }

    //region setup

    private fun setupViews() {
        setupOuterSeekBar()
        video_wrapper?.setBackgroundColor(Color.BLACK)
        metadata_cast_and_crew?.isNestedScrollingEnabled = false

        collapsed_close_button?.setOnClickListener {
            dismissPlayerContainer()
        }

        // A tap on the player container expands a collapsed screen. Once playback has started, it
        // toggles the controls instead.
        video_player_container?.onClick {
            if (isCollapsed()) {
                expand()
            } else if (started && !isDismissed()) {
                player?.toggleControls()
            }
        }

        video_thumbnail_collapsed?.setOnClickListener {
            expand()
        }

        // The play button starts playback, or replays it once the video has ended.
        play_button?.let { it.setOnClickListener(PlayerContainerClickListener(it, TimeUnit.SECONDS.toMillis(1), this)) }

        collapsed_info_container?.setOnClickListener {
            expand()
        }

        // The retry from the error view disconnects the cast session when one is connected. A
        // non-timeout error before playback started begins a fresh start. A timeout, or any error
        // after start, reloads the current playback info.
        video_error_view?.actionPressed = {
            hideErrorMessage()
            val isTimeout: Boolean = video_error_view?.errorType == VideoErrorView.ErrorType.TIMEOUT
            if (isConnectedToChromecast()) {
                castManager?.disconnect()
            } else if (!started && !isTimeout) {
                startPlayer()
            } else {
                restartPlayback()
            }
        }

        // The minimize button marks closeNoHistory, so the back press it sends closes the screen
        // instead of going back one video.
        video_top_bar?.setActionCallback { action: VHXVideoActionBar.Action ->
            when (action) {
                is VHXVideoActionBar.Action.MinimizeButtonPressed -> {
                    closeNoHistory = true
                    popCommentDetailFragmentIfNeeded()
                    getHomeActivity()?.onBackPressed()
                }
                is VHXVideoActionBar.Action.DialogDismiss -> {
                    if (isFullscreen()) vhxFullscreenBehavior.enterFullscreen()
                }
                is VHXVideoActionBar.Action.Forbidden -> {
                    // Each forbidden target maps to its stored action, so the download or
                    // watchlist step runs again once access is granted.
                    val authorizedAction: AuthorizedAction = when (action.target) {
                        VHXVideoActionBar.Action.Forbidden.Target.WATCH_LIST -> AuthorizedAction.MY_LIST
                        VHXVideoActionBar.Action.Forbidden.Target.DOWNLOAD -> AuthorizedAction.DOWNLOAD
                    }
                    dispatchAuthorizedAction(authorizedAction)
                }
            }
        }
    }

    //endregion

    //region internal methods

    fun restartPlayback() {
        // The current playback info is loaded again from the start of the request cycle. The
        // timeout is posted only when the loaded video is known to be non-live, so it does nothing
        // while video is null.
        started = false

        player?.getPlaybackInfo()?.run {
            hidePlayButton(animated = true)
            player?.loadVideo(this)
            player?.startPlayback()
            timeoutHandler.takeIf { this@VideoDetailFragment.video?.isLiveVideo == false }
                    ?.postDelayed(
                            {
                                player?.controls?.onVideoPlayerError(TimeoutException())
                            },
                            startPlaybackTimeout)
        }
    }

    //endregion

    private fun setupOuterSeekBar() {
        outer_seek_bar?.apply {
            appCompatSplitTrack = false
            hideThumb()

            // The thumb and progress are tinted gray only when the brand's progress color is
            // exactly white.
            if (Branded.progressBarColor == Color.WHITE) {
                // If color is WHITE, set it to a neutral gray
                thumb.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN)
                thumbTintList = ColorStateList.valueOf(Color.GRAY)
                progressTintList = ColorStateList.valueOf(Color.GRAY)
            }
        }
    }

    /**
     * A missing key reads as -1 and 0 fails the > 0 test, so both give null. For example, 42 gives
     * 42 and 0 gives null.
     */
    internal val parentCollectionId: Long?
        get() {
        return arguments?.getLong("VideoDetail.collectionId", -1)?.takeIf { it > 0 }
    }

    internal val parentTvodId: Long?
        get() {
        return arguments?.getLong("VideoDetail.tvodId", -1)?.takeIf { it > 0 }
    }

    /**
     * This does something only when the last TVOD access info belongs to this screen's TVOD;
     * otherwise it returns null and the button is untouched. The group shows only when the TVOD
     * can be bought. Clicks are debounced to one per second, and the player is paused before the
     * purchase starts.
     */
    private fun setupPurchaseButton(): Unit? {
        return AccessApiClient.lastTvodAccessLiveData.value
            ?.takeIf { it.productId == parentTvodId }
            ?.let { tvodAccessInfo ->
                purchase_button_group?.visibility = View.VISIBLE.takeIf { tvodAccessInfo.availableToPurchase } ?: View.GONE
                purchase_button?.text = tvodAccessInfo.label

                purchase_button?.setOnClickListener(object: DebouncedOnClickListener(TimeUnit.SECONDS.toMillis(1)) {
                    override fun onDebouncedClick(v: View) {
                        (activity as? HomeActivity)
                            ?.runWhenPlaybackServiceIsNotNull { service ->
                                service.pausePlayer()

                                val currentVideo = video ?: return@runWhenPlaybackServiceIsNotNull
                                val info = PurchaseFragment.Companion.Info.Builder()
                                    .coordinatorName(TransitionNames.VIDEO_LAYOUT)
                                    .backgroundImage(currentVideo.thumbnails?.aspectRatio16by9?.large)
                                    .overlayColor(Color.BLACK)
                                    .build()
                                launchPurchase(currentVideo.id, parentTvodId, info)
                            }
                    }
                })
            }
    }

    /**
     * The TVOD that holds this video is bought from its details screen: the video closes and that
     * screen's purchase dialog opens.
     */
    private fun launchPurchase(videoId: Long, tvodId: Long?, info: PurchaseFragment.Companion.Info) {
        debugLog("Purchase of TVOD $tvodId for video $videoId from ${info.coordinatorName}")
        homeActivity?.closeVideoAndOpenPurchaseDialog()
    }

    /**
     * Comment box actions feed back into this screen: forbidden opens the subscription gate, a
     * permission request runs the COMMENT authorized action, and a new comment reloads the comment
     * list.
     */
    private fun setupCommentBox() = video?.let { currentVideo ->
        comment_box?.configureForVideo(
            currentVideo,
            parentCollectionId,
            parentTvodId
        ) { action ->
            when (action) {
                is CommentBox.Action.Forbidden -> homeActivity?.launchSubscriptionGateIfNeeded(LaunchAnimation.SLIDE)
                is CommentBox.Action.RequestPermission -> dispatchAuthorizedAction(AuthorizedAction.COMMENT)
                is CommentBox.Action.CommentPosted -> videoPagerAdapter?.refreshComments()
            }
        }
    }

    private fun findCommentDetailFragment(): CommentDetailFragment? {
        return childFragmentManager
            .findFragmentByTag(COMMENT_FRAG_TAG)
            ?.let { it as? CommentDetailFragment }
    }

    /**
     * The detail is added over the video info container and recorded on the back stack under
     * COMMENT_FRAG_TAG, which is how back presses and loadNewVideo remove it.
     * commitAllowingStateLoss lets it commit even after the state has been saved.
     */
    private fun presentCommentDetailForComment(comment: Comment) = video?.let { currentVideo ->
        childFragmentManager
            .beginTransaction()
            .apply {
                val fragment = CommentDetailFragment.newInstance(
                    currentVideo.id,
                    comment,
                    parentCollectionId,
                    parentTvodId
                ) { action ->
                    when (action) {
                        CommentDetailFragment.Action.REQUEST_PERMISSION -> dispatchAuthorizedAction(AuthorizedAction.COMMENT)
                        CommentDetailFragment.Action.DISMISS -> videoPagerAdapter?.refreshComments()
                        else -> Unit
                    }
                }
                setReorderingAllowed(true)
                setCustomAnimations(
                    R.anim.push_up_in,
                    0,
                    0,
                    R.anim.push_down_out
                )
                add(
                    R.id.video_info_container,
                    fragment,
                    COMMENT_FRAG_TAG
                )
                addToBackStack(COMMENT_FRAG_TAG)
            }
            .commitAllowingStateLoss()
    }

    /**
     * Returns true only if a comment detail was popped. Once the state has been saved, the pop
     * throws IllegalStateException, which is logged, and false is returned so back handling goes
     * on to the next branch.
     */
    private fun popCommentDetailFragmentIfNeeded() = try {
        childFragmentManager.popBackStackImmediate(COMMENT_FRAG_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    } catch (exception: IllegalStateException) {
        debugLog("Attempting to popBackStackImmediate() after onSaveInstanceState() has being called")
        exception.printStackTrace()
        false
    }

    /**
     * When the cast device already plays this video, the service's cast playlist is reused instead
     * of fetching up-next items. Otherwise the API is asked by video id, collection and TVOD. The
     * collection id goes out as -1 when absent, because it is read without the > 0 filter. An
     * error still builds the pager with an empty list, and onFinished runs on both paths.
     */
    private fun loadUpNextAndSetupPager(onFinished: () -> Unit = {}) {
        video?.let { currentVideo ->
            // If the video is playing on Chromecast, the list of videos was already fetched
            // from the remote player. We don't really need to fetch it from the server again.
            if (isVideoPlayingOnChromecast(currentVideo.id)) {
                homeActivity
                    ?.requestVHXPlayerService { service ->
                        setupVideoPager(currentVideo, service.castPlaylist.toList())
                        onFinished()
                    }

                return
            }

            // Decide where the "Up Next" videos should come from
            val tvodId = parentTvodId
            val collectionId = arguments?.getLong("VideoDetail.collectionId", -1)
            val upNextVideos = productApiClient.video(currentVideo.id)
                .upNextVideos(collectionId, tvodId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

            upNextVideos
                .subscribeBy(
                    onError = {
                        setupVideoPager(currentVideo, emptyList())
                        onFinished()
                    },
                    onSuccess = { upNextList ->
                        setupVideoPager(currentVideo, upNextList)
                        onFinished()
                    },
                )
                .addTo(disposables)
        }
    }

    /**
     * Tab listeners from an earlier pager are removed before the adapter is replaced, so old
     * listeners do not fire for the new adapter. Up-next selections are ignored until the
     * postponed transition has started. With no tabs, the description stays expanded and the tab
     * bar is hidden.
     */
    private fun setupVideoPager(video: OttVideo, upNextItems: List<Video>) {
        if (videoPagerAdapter != null) {
            tab_layout?.clearOnTabSelectedListeners()
        }
        videoPagerAdapter = VideoPagerAdapter(
            video,
            upNextItems,
            comment_box,
            video_detail_loading
        ).apply {
            setOnUpNextItemActionCallback { itemAction ->
                when {
                    itemAction is VHXListItemHolder.ItemAction.Selected && hasStartedPostponedTransition -> {
                        (itemAction.item as? Video)?.let { nextVideo ->
                            val videoId = nextVideo.id
                            val upNextCollectionId = nextVideo.upNextCollectionId
                            goToVideo(videoId, upNextCollectionId, autoPlay, true)
                        }
                    }
                }
            }
            setOnCommentSelectedListener { comment ->
                presentCommentDetailForComment(comment)
            }
            view_pager?.adapter = this
        }.also { adapter ->
            setDescriptionViewAlwaysExpanded(!adapter.hasTabs)

            tab_layout?.takeIf { adapter.hasTabs }?.apply {
                setupWithViewPager(view_pager, false)
                customAccentColor?.let(this::setSelectedTabIndicatorColor)
                addOnTabSelectedListener(object: TabLayout.ViewPagerOnTabSelectedListener(view_pager) {
                    override fun onTabSelected(tab: TabLayout.Tab) {
                        videoPagerAdapter?.onTabSelected(tab.position)
                    }
                })
            }
        }

        // The controls enable the next-media button only when there is at least one up-next item.
        player?.controls?.setHasNextMedia(upNextItems.isNotEmpty())
    }

    /**
     * hideTopControls reads the flag without a default, so a missing key gives false. A video id
     * of 0 or none fails the > 0 test, which shows a load error toast and closes the screen.
     */
    private fun loadVideoInfo(args: Bundle) {
        fixedFullscreenMode = args.getBoolean("VideoDetail.FixedFullscreen", false)
        hideTopControls = args.getBoolean("VideoDetail.FixedFullscreen")
        customAccentColor = args.getInt("VideoDetail.color", -1).takeIf { it >= 0 }
        shouldGoFullscreen = args.getBoolean("VideoDetail.fullscreen", false)

        val videoId = args.getLong("VideoDetail.videoId", 0).takeIf { it > 0 }
        if (videoId != null) {
            loadVideo(videoId, args)
        } else {
            ToastHelper.showToast(context, R.string.general_content_load_title_error)
            activity?.onBackPressed()
        }
    }

    /**
     * Completed offline downloads with DRM have their license renewed in the background, and
     * failures are ignored. A geo-blocked lookup becomes GeoBlockedContentException; any other
     * error falls back to the offline copy. Text-track errors become an empty list. The saved
     * position becomes 0 for completed videos, initialTime in fixed fullscreen, or the stored
     * timecode otherwise.
     */
    private fun loadVideo(videoId: Long, args: Bundle) {
        context?.let { context: Context ->
            offlineContentApi.get(videoId).subscribeOn(Schedulers.io())
                .filter { it.isCompleted && it.hasDrm }
                .flatMapSingle { it.updateLicense(context) }
                .subscribeBy(
                    onError = { }
                )?.let { disposables.add(it) }
        }

        val caller = productApiClient.video(videoId)

        val videoObs = caller.get(true).map { it as OttVideo }
            .onErrorResumeNext { error: Throwable ->
                if (error.isGeoBlockingException()) {
                    Single.error(GeoBlockedContentException())
                } else {
                    offlineContentApi.get(videoId).map { it }
                }
            }
            .toObservable()

        val textTrackObs = caller
                .apiTextTracks()
                .onErrorReturn { listOf() }
                .toObservable()

        // Completed videos start over; in fixed fullscreen mode the given initial time is used
        val localPlayStateObs = caller.playState()
                .map { if (it.completed) 0L else if (fixedFullscreenMode) initialTime else it.timecode }
                .onErrorReturn { initialTime }
                .toObservable()

        // All three sources are single-shot, so combineLatest calls the combiner once all three
        // have arrived. It stores the video, sends the screen event and builds the track info. The
        // accent color is masked to RGB: 0xFF3366CC becomes "#3366CC".
        val cancellableLoadVideoObs = Observable.combineLatest(videoObs, textTrackObs, localPlayStateObs, { video: OttVideo, textTracks: List<TextTrack>, localPlayState: Long ->
            this.video = video
            AnalyticsClient.sendScreenEvent(Screen.VIDEO_DETAIL, parentCollectionId, videoId, parentTvodId)
            currentTrackInfo = TrackInfo(
                    trackID = video.id,
                    initialTimecode = localPlayState,
                    textTracks = textTracks,
                    trackTitle = video.title,
                    trackDescription = video.getDescriptionPlainText(),
                    trackDuration = video.duration,
                    trackThumbnailURL = video.getListThumbnailOrBlank(),
                    trackAccentColor = String.format("#%06X", 0xFFFFFF and (customAccentColor ?: Branded.focusColor)),
                    parentName = video.getParentName(),
                    contentType = (if (fixedFullscreenMode) ContentType.TRAILER else video.contentType).value,
                    isLiveStream = video.isLiveVideo,
                    adURI = video.customAdsUrl ?: Branded.getVastUrl())
        })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())

        // A geo-blocked error shows its own message and closes. If a video was stored earlier, a
        // generic load error closes the screen. Otherwise, when playback was already requested,
        // the player starts with the currentTrackInfo set at creation.
        cancellableLoadVideoObs.subscribeBy(
                onError = { error ->
                    if (error is GeoBlockedContentException) {
                        AnalyticsClient.sendScreenEvent(Screen.UNAVAILABLE_GEOBLOCKED, parentCollectionId, video?.id, parentTvodId)
                        VHXApplication.showToast(R.string.video_player_errors_geoblocked_message_error)
                        activity?.onBackPressed()
                    } else if (video != null) {
                        VHXApplication.showToast(R.string.general_content_load_title_error)
                        activity?.onBackPressed()
                    } else if (playWhenReady) {
                        startPlayer()
                    }
                },
                onNext = {
                    this.video?.let {
                        setupViewsWithVideo(args, it)
                    }

                    if (playWhenReady) {
                        startPlayer()
                    }
                }
        )?.let { disposables.add(it) }
    }

    /**
     * The parent title links to the series collection only when the metadata has a series id. It
     * is hidden whenever its text is blank.
     */
    private fun setupTitle(video: OttVideo) {
        metadata_parent_title?.text = video.metadata?.parentName
        video.metadata?.series?.id?.let { id ->
            metadata_parent_title?.setOnClickListener {
                val fragment = CollectionDetailsFragment.newInstance(id, canonicalCollectionId = video.canonicalCollectionId)
                homeActivity?.navigateToFragment(fragment, id.toString())
            }
        }

        if (metadata_parent_title?.text.isNullOrBlank()) {
            metadata_parent_title?.visibility = View.GONE
        } else {
            metadata_parent_title?.visibility = View.VISIBLE
        }

        video_info_title?.text = video.title
        collapsed_title?.text = video.title
    }

    /**
     * For an episode, the parts are the season text (tappable when there is a series), then the
     * episode text. Otherwise the duration is used when it is above zero. Then come the genres as
     * tappable links, the first rating, the scheduled time of a pending live event and the first
     * release date. joinTo separates the parts with ", ". The collapsed subtitle gets only the
     * season and episode texts.
     */
    internal fun setupSubtitle(video: OttVideo) {
        val subtitleParts: MutableList<CharSequence?> = mutableListOf()
        val collapsedSubtitleParts = mutableListOf<String>()

        val number = video.metadata?.season?.number
        if (number != null) {
            val seasonNumberText = getString(R.string.general_item_detail_season_number_suffix_text)
                    .format(number)
            collapsedSubtitleParts += seasonNumberText

            val seasonNumber = SpannableString(seasonNumberText)
            if (video.metadata?.series != null) {
                // Only clickable when the video belongs to a series
                val clickSpan = ClickableTextSpan {
                    homeActivity?.navigateToFragment(
                        CollectionDetailsFragment.newInstance(parentCollectionId ?: -1, tvodId = parentTvodId),
                        "Series ${parentCollectionId ?: -1}"
                    )
                }
                seasonNumber.setSpan(
                        clickSpan,
                        0,
                        seasonNumber.length,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )
            }

            subtitleParts += seasonNumber

            video.metadata?.season?.episodeNumber?.let {
                val episodeNumberText = getString(R.string.general_item_detail_episode_number_suffix_text)
                        .format(it)
                val episodeNumber: CharSequence = SpannableString(episodeNumberText)
                subtitleParts += episodeNumber
                collapsedSubtitleParts += episodeNumberText
            }
        } else if (video.duration.seconds > 0) {
            subtitleParts += getFormattedDuration(video)
        }
        video.metadata?.genres?.forEach { genre ->
            val genreClickSpan = ClickableTextSpan {
                homeActivity?.navigateToFragment(
                    CollectionDetailsFragment.newInstance(
                        genreId = genre.id,
                        genreTitle = genre.name
                    )
                )
            }
            subtitleParts += SpannableString(genre.name).apply {
                setSpan(genreClickSpan, 0, this.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            }
        }
        video.metadata?.ratings?.map { it.rating }?.firstOrNull()?.let { rating ->
            subtitleParts += rating
        }
        if (video.isLiveVideo && video.liveStatus == LiveStatus.PENDING) {
            video.scheduledAt?.let {
                subtitleParts += "${getString(R.string.video_player_live_event_scheduled_text)} ${DateUtils.getFormattedDateTime(it, true)}"
            }
        }
        video.metadata?.releaseDates?.firstOrNull()?.date?.let {
            subtitleParts += SimpleDateFormat.getDateInstance().format(it)
        }

        // Nothing else to show and the video isn't live, so fall back to the duration
        if (subtitleParts.isEmpty() && !video.isLiveVideo) {
            subtitleParts += getFormattedDuration(video) ?: ""
        } else {
            video_info_subtitle?.movementMethod = LinkMovementMethod.getInstance()
        }

        video_info_subtitle?.text = SpannedString(subtitleParts.joinTo(SpannableStringBuilder()))
        collapsed_subtitle?.text = collapsedSubtitleParts.joinToString()
    }

    //region Variables
    /* True hides the sync and watchlist controls of the top bar. */
    private var hideTopControls = false
    /* True if playback has actually started play. */
    internal var started: Boolean = false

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

            spannable.setSpan(ClickableTextSpan(clickAction = { fragment.onTagClicked(tag) }),
                0, spannable.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

            tagText.add(spannable)
        }

        val combinedTags = tagText
                .joinTo(SpannableStringBuilder())

        fragment.tags_metadata?.apply {
            text = SpannedString(combinedTags)
            movementMethod = LinkMovementMethod.getInstance()
            visibility = View.VISIBLE
        }
    }

    internal fun setupTags(video: OttVideo) = setupTags(this, video)

    internal fun onTagClicked(tag: Tag) = TagClick(this, tag).invoke()

    private fun setupCastAndCrew(fragment: VideoDetailFragment, video: OttVideo) {
        val cast = video.metadata?.cast
        val crew = video.metadata?.crew

        // With neither cast nor crew, the entries of an existing adapter are cleared instead of
        // building a new one, so a previous video's people do not stay on screen.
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
            isNestedScrollingEnabled = false
        }
    }

    internal fun setupCastAndCrew(video: OttVideo) = setupCastAndCrew(this, video)

    internal fun onCastAndCrewClicked(item: SearchableMetadata, position: Int) = CastAndCrewMetadataClick(this).invoke(item, position)

    /**
     * alwaysExpanded is read from the view, which setDescriptionViewAlwaysExpanded sets when the
     * pager is built. Called earlier, this sees the view's previous value. The description and its
     * toggle are hidden only when the text is blank and there are no tags, cast or crew.
     */
    private fun setupDescription(fragment: VideoDetailFragment, video: OttVideo) {
        val blankDescription = video.descriptionPlainText.isBlank()
        val shouldBeAlwaysExpanded = fragment.video_expandable_description?.alwaysExpanded ?: false

        val hasTags = !video.metadata?.tags.isNullOrEmpty()
        val hasCast = !video.metadata?.cast.isNullOrEmpty()
        val hasCrew = !video.metadata?.crew.isNullOrEmpty()
        val hasMetadata = hasTags || hasCast || hasCrew

        if (blankDescription && !hasMetadata) {
            // Hide description and its "view less" toggle if we have nothing to show
            fragment.video_expandable_description?.visibility = View.GONE
            fragment.view_less_textview?.visibility = View.GONE
        } else {
            fragment.video_expandable_description?.apply {
                // The description always ellipsizes when it can collapse and metadata exists.
                // Collapsed, it shows three lines. Expanding reveals the metadata container, and
                // the view-less toggle shows only when there is text to shrink back.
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
                        fragment.view_less_textview?.visibility =
                            if (expanded && !blankDescription) View.VISIBLE else View.GONE
                    }
                    fragment.view_less_textview?.setOnClickListener {
                        fragment.video_expandable_description?.resetDescriptionView()
                    }
                }
            }
        }
    }

    internal fun setupDescription(video: OttVideo) = setupDescription(this, video)

    /**
     * The watchlist is disabled for trailers and TVOD videos, and sync is disabled for live videos
     * and trailers. The watchlist button is hidden by the no-watchlist flag, hidden top controls
     * or trailer mode; otherwise it reflects the saved list. Share is off when the hide-share flag
     * is set or the brand is made for kids.
     */
    private fun setupTopBar(fragment: VideoDetailFragment, args: Bundle?, video: OttVideo) {
        val topBar = fragment.video_top_bar ?: return
        topBar.title = video.title
        topBar.setWatchListButtonEnabled((fixedFullscreenMode || parentTvodId != null).not())
        topBar.setSyncButtonEnabled((video.isLiveVideo || fixedFullscreenMode).not())
        topBar.setMinimizeButtonVisible(true)
        topBar.setSyncButtonVisible((hideTopControls || video.isLiveVideo).not())
        topBar.setVideo(video, parentCollectionId, parentTvodId)

        if ((args?.getBoolean("VideoDetail.noWatchlist") == true) ||
            hideTopControls || fixedFullscreenMode) {
            topBar.setWatchlistButtonVisible(false)
        } else {
            topBar.setWatchlistButtonSelected(productApiClient.myListManager.isOnMyList(video))
        }
        val hideShare = args?.getBoolean("VideoDetail.hideShare", false) ?: false
        topBar.setShareButtonEnabled(hideShare.not() && Branded.madeForKids.not())
        topBar.setActionButtonsVisible(true)

    }

    private fun setupThumbnail(fragment: VideoDetailFragment, video: OttVideo) {
        val thumbnailView = fragment.video_thumbnail ?: return
        thumbnailView.visibility = View.VISIBLE
        val context = thumbnailView.context
        // Created inside because we need the ImageView.
        val target = ThumbnailBitmapTarget(fragment, thumbnailView, context)
        ImageHelper.load(target, video.listThumbnailOrBlank)
    }

    /**
     * Access comes from the TVOD unlock when there is a parent TVOD, and from the video's
     * permission otherwise. Autoplay needs access and the autoplay flag, or the cast device
     * already playing this video. For example, with access and the flag, the play button hides at
     * once and setting playWhenReady starts the player, because video is already set.
     */
    private fun setupViews(fragment: VideoDetailFragment, video: OttVideo, args: Bundle?) {
        val parentTvodId = fragment.parentTvodId
        val hasPermission =  when(parentTvodId) {
            null -> PermissionManager.hasPermission(video)
            else -> TvodManager.isUnlocked(parentTvodId)
        }
        autoPlay = hasPermission && (args?.getBoolean("VideoDetail.autoplay", VHXApplication.preferences.autoplay) ?: false)
        autoPlay = autoPlay || isVideoPlayingOnChromecast(video.id)
        shouldGoFullscreen = autoPlay && (args?.getBoolean("VideoDetail.fullscreen", false) ?: false) && !isConnectedToChromecast()

        setupTitle(video)
        setupTopBar(fragment, args, video)
        setupCommentBox()
        setupPurchaseButton()
        loadUpNextAndSetupPager(SetupViewsAction(video, fragment))
        setupThumbnail(fragment, video)

        // Determine whether or not we should start playback
        if (fixedFullscreenMode || autoPlay) {
            hidePlayButton(false)
            playWhenReady = true
        } else if (args?.getBoolean("VideoDetail.fullscreen", false) == true && hasPermission.not()) {
            // Fullscreen was requested without permission; still request playback
            playWhenReady = true
        }
    }

    internal fun setupViews(video: OttVideo, args: Bundle?) = setupViews(this, video, args)

    /**
     * With a postponed enter animation, the views are filled at once. Otherwise the thumbnail
     * fades out over 200 ms and the views are filled when the fade ends.
     */
    private fun setupViewsWithVideo(args: Bundle?, video: OttVideo) {
        if (postponedEnterAnimation) {
            setupViews(this, video, args)
        } else {
            hidePlayButton(false)
            video_thumbnail?.let {
                it.animate().alpha(0f).setDuration(FADE_DURATION).withEndAction {
                    it.visibility = View.GONE
                    setupViews(this, video, args)
                }.start()
            }
        }
    }

    /**
     * The scroll view's touch listener returns !enabled, so while the description can collapse,
     * touches on the info area are consumed. In the always-expanded state the app bar fills its
     * parent with scrolling behavior; otherwise it wraps its content with the default behavior.
     */
    private fun setDescriptionViewAlwaysExpanded(enabled: Boolean) {
        info_scrollview?.setOnTouchListener { _, _ -> !enabled }

        video_expandable_description?.alwaysExpanded = enabled
        tab_layout?.visibility = if (enabled) View.GONE else View.VISIBLE
        val layoutParams = info_and_tabs_bar_layout?.layoutParams as? CoordinatorLayout.LayoutParams
        layoutParams?.behavior = if (enabled) AppBarLayout.ScrollingViewBehavior() else AppBarLayout.Behavior()
        layoutParams?.height = if (enabled) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT
    }

    private fun isConnectedToChromecast(): Boolean {
        return castManager?.isConnected() ?: false
    }

    /**
     * With no cast manager or no remote playback info, the null videoId never equals the given id,
     * so the result is false.
     */
    internal fun isVideoPlayingOnChromecast(videoID: Long): Boolean {
        val playbackInfo = castManager?.getPlaybackInfo()
        return playbackInfo?.videoId == videoID
    }

    internal fun startPlayer() {
        // Requests a player from the VHXPlayerService and starts playback.
        // Does nothing if playback has already started or a request is still pending.

        if (started || isLoadingVideo) return

        // Any earlier pending playback request is disposed, so it cannot deliver a player after
        // this one.
        playbackRequestDisposable?.dispose()

        hidePlayButton(true)
        isLoadingVideo = true
        val videoWrapper = video_wrapper ?: return

        homeActivity?.requestVHXPlayerService { service ->
            val isChromecast = isConnectedToChromecast()
            val manager = if (isChromecast) castManager else null
            val info = manager?.getPlaybackInfo()

            // The service gets the track info, the wrapper to draw into, and the cast playback
            // info when a session is connected. It returns a player and a playback request;
            // success and errors are handled on the main thread by the two handlers.
            val playerLoad = service.getPlayerFor(currentTrackInfo, videoWrapper, isChromecast, info)
            player = playerLoad.player

            playbackRequestDisposable = playerLoad.playbackRequest
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(PlaybackErrorHandler(this@VideoDetailFragment), PlayerStartAction(this@VideoDetailFragment, service))

            // Controls and listeners are attached only for videos that are not pending or ended
            // live events.
            if (video?.isLiveAndPendingOrEnded != true) {
                setupPlayer()
            }
        }
    }

    /**
     * Checks run in order: a TimeoutException shows the timeout type even while casting, a cast
     * session shows the cast type, no network shows the network type, and anything else shows the
     * generic type. The player is paused and its controls hidden, while the top bar keeps minimize
     * and actions visible so the screen can still be left.
     */
    internal fun showErrorMessage(exception: Throwable? = null) {
        val isNetworkAvailable = NetworkHelper.isNetworkAvailable(context)
        video_error_view?.showAs(when {
            exception is TimeoutException -> VideoErrorView.ErrorType.TIMEOUT
            isConnectedToChromecast() -> VideoErrorView.ErrorType.CAST
            isNetworkAvailable.not() -> VideoErrorView.ErrorType.NETWORK
            else -> VideoErrorView.ErrorType.GENERIC
        })
        hidePlayButton(true)
        player?.pause()
        player?.controls?.hideAllControls()
        video_top_bar?.setActionButtonsVisible(true)
        video_top_bar?.setMinimizeButtonVisible(true)
    }

    /**
     * Fullscreen / cinematic mode stuff
     */
    internal var cinematicFadeView: View? = null

    private fun hideErrorMessage() {
        video_error_view?.hide()
        player?.controls?.showAllControls()
    }

    /**
     * Hides the controls and the video surface. The play button comes back only outside
     * picture-in-picture, where there is room for it.
     */
    private fun resetPlayer() {
        player?.controls?.hide()
        hideVideoWrapper()
        if (isInPictureInPictureMode().not()) {
            showPlayButton()
        }
    }

    /**
     * Handles player setup, detaching any previous controls from the player listeners.
     */

    internal fun setupPlayer() {
        context?.let { context ->
            player?.let {
                it.addListener(vhxVideoPlayerListener)
                if (it.controls != null) {
                    val controls = it.controls!!
                    it.removeVideoPlayerListener(controls)
                    it.removeVideoPlayerAdListener(controls)
                }
                val controls = VimeoPlayerControls(it, context).apply {
                    setControlsListener(vimeoPlayerControlsListener)
                    val showAutoplayButton = VHXApplication.preferences.run { isLoggedIn && continuousPlayback }
                    val config = VimeoPlayerControlsConfig(
                            showAutoplayButton = showAutoplayButton,
                            seekBarLayout = outer_seek_bar,
                            liveEventNotStarted = this@VideoDetailFragment.video?.scheduledAt?.let { scheduledAt ->
                                "${it.context.getString(R.string.video_player_live_event_scheduled_text)}\n${DateUtils.getFormattedDateTime(scheduledAt, withIcon = true)}"
                            } ?: it.context.getString(R.string.video_player_live_event_scheduled_no_date_text),
                            liveEventFinishedMessage = it.context.getString(R.string.video_player_live_event_ended_text)
                    )

                    setConfig(config)
                    setHasPreviousMedia(videoHistoryBackStack.isEmpty().not())
                }

                // Configure controls based on video type
                when {
                    // Pending live events show the scheduled message and ended ones show the
                    // finished message. Trailers use the fixed-fullscreen control profile; a live
                    // trailer gets only the live branch.
                    video?.isLiveVideo == true -> {
                        when(video?.liveStatus) {
                            LiveStatus.PENDING -> {
                                controls.showLiveMessage(controls.config.liveEventNotStarted)
                            }
                            LiveStatus.ENDED -> {
                                controls.showLiveMessage(controls.config.liveEventFinishedMessage)
                            }
                            else -> {}
                        }
                    }
                    fixedFullscreenMode -> {
                        controls.profile = VimeoPlayerControlProfile.FIXED_FULLSCREEN
                    }
                }

                controls.setCustomBufferingSpinner(buffering_progress_bar)

                it.controls = controls
                vhxFullscreenBehavior.ownerActivity = activity
                it.fullscreenBehavior = vhxFullscreenBehavior
            }
        }
    }

    /**
     * Alpha is set to 0 before fadeIn so the surface fades in from transparent, and the outer seek
     * bar restarts at 0 with its thumb hidden.
     */
    internal fun showVideoWrapper() {
        video_wrapper?.apply {
            alpha = 0f
            fadeIn()
        }
        outer_seek_bar?.apply {
            progress = 0
            hideThumb()
        }
    }

    internal fun hideVideoWrapper() {
        video_wrapper?.apply {
            fadeOut()
        }
        buffering_progress_bar?.visibility = View.INVISIBLE
        outer_seek_bar?.apply {
            visibility = View.INVISIBLE
            progress = 0
            hideThumb()
        }
    }

    /**
     * The button shows only when the error view reports isShown == false; a missing error view
     * gives null, which is not false, so no button appears. If the button is already visible but
     * partly faded, it animates back to full opacity.
     */
    internal fun showPlayButton() {
        if (video_error_view?.isShown == false) {
            play_button?.let { image ->
                if (image.visibility != View.VISIBLE) {
                    image.visibility = View.VISIBLE
                    image.animate().cancel()
                    image.animate().alpha(1f).setDuration(FADE_DURATION).start()
                } else if (image.alpha < 1f) {
                    image.animate().alpha(1f).setDuration(FADE_DURATION).start()
                }
            }
        }

        video_top_bar?.setMinimizeButtonVisible(true)
        video_top_bar?.setActionButtonsVisible(true)
    }

    /**
     * Only a visible button is hidden. The animated path sets GONE when the 200 ms fade ends.
     */
    private fun hidePlayButton(animated: Boolean) {
        play_button?.let { image ->
            if (image.visibility == View.VISIBLE) {
                if (animated) {
                    ViewCompat.animate(image)
                            .alpha(0f)
                            .setDuration(FADE_DURATION)
                            .withEndAction { image.visibility = View.GONE }
                            .start()
                } else {
                    image.visibility = View.GONE
                }
            }
        }
    }

    /**
     * The result always has the action key, video id (-1 when absent), trailer flag and source
     * tag. device_count is added only when the error supplies a limit. It is sent under the
     * concurrent_view request key for the fragment that handles the dialog.
     */
    private fun setConcurrentViewingFragmentResult(fragment: VideoDetailFragment, deviceLimit: Int?) {
            val videoId = fragment.arguments?.getLong("VideoDetail.videoId", -1L) ?: -1L
            val bundle = bundleOf(
                "concurrent_action_key" to "device_count",
                "video_id" to videoId,
                "is_trailer" to fragment.fixedFullscreenMode,
                "source_tag" to fragment.tag
            )
            deviceLimit?.let { concurrentCount ->
                bundle.putInt("device_count", concurrentCount)
            }
            fragment.setFragmentResult("concurrent_view", bundle)
    }

    internal fun setConcurrentViewingFragmentResult(deviceLimit: Int?) = setConcurrentViewingFragmentResult(this, deviceLimit)

    /**
     * Fullscreen and any pending cinematic fade work are cancelled first. A trailer reports the
     * result at once and keeps its layout. Otherwise the player is reset and destroyed through the
     * service, and the result is sent after the black fade view has faded out, or at once when no
     * such view exists.
     */
    private fun showConcurrentViewingDialog(errorResponse: ErrorResponse) {
        shouldGoFullscreen = false
        cinematicFadeViewHandler.removeCallbacksAndMessages(null)

        vhxFullscreenBehavior.exitFullscreen()
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)

        if (fixedFullscreenMode) {
            setConcurrentViewingFragmentResult(this@VideoDetailFragment, errorResponse.details?.limit)
            return
        }

        started = false
        refreshLayout(false)
        resetPlayer()
        getHomeActivity()?.requestVHXPlayerService(ConcurrentViewingDestroyPlayer)

        cinematicFadeView?.apply {
            fadeOut {
                setConcurrentViewingFragmentResult(this@VideoDetailFragment, errorResponse.details?.limit)
            }
        } ?: run {
            setConcurrentViewingFragmentResult(this@VideoDetailFragment, errorResponse.details?.limit)
        }
    }

    /**
     * The action is stored before any check so onAccessGranted can replay it. Without a TVOD, the
     * access check runs. With an unlocked TVOD, access is granted right away. With a locked one,
     * the video closes and the purchase dialog opens.
     */
    private fun dispatchAuthorizedAction(authorizedAction: AuthorizedAction) {
        lastAuthorizedAction = authorizedAction
        val tvodId = parentTvodId
        if (tvodId == null) {
            checkUserAccess()
            return
        }
        if (TvodManager.isUnlocked(tvodId)) {
            onAccessGranted()
        } else {
            getHomeActivity()?.closeVideoAndOpenPurchaseDialog()
        }
    }

    /**
     * Starts the authorization flow if user is logged in. Otherwise, the action is handled as forbidden, since non
     * logged users will never have access to something that needs authorization.
     */

    private fun checkUserAccess() {
        if (!VHXApplication.preferences.isLoggedIn) {
            handleForbiddenAction()
            return
        }

        // A download needs the general permission, while the watchlist and comments need
        // permission for this video. Both are checked after the permission refresh completes, on
        // the main thread.
        AccessApiClient.updateUserPermissions()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { _, _ ->
                val hasPermission = if (lastAuthorizedAction == AuthorizedAction.DOWNLOAD) {
                    PermissionManager.hasPermission()
                } else {
                    PermissionManager.hasPermission(video)
                }
                if (hasPermission) {
                    onAccessGranted()
                } else {
                    handleForbiddenAction()
                }
            }
            .addTo(compositeDisposable)
    }

    /**
     * The subscribe flow runs next; a logged-in user on a free brand is left alone.
     */
    private fun handleForbiddenAction() {
        // Can't subscribe in a Branded Free domain so do nothing
        if (VHXApplication.preferences.isLoggedIn && Branded.isFree()) {
            return
        }

        showSubscribeDialog()
        wasPlayingAd = player?.isDisplayingAd() ?: false
        // If the black cinematic view is showing, the theme's status bar flags are restored and
        // the view fades out 100 ms later, so the access gate is not covered by black.
        if (cinematicFadeView?.visibility == View.VISIBLE) {
            activity?.window?.decorView?.run {
                activity?.let {
                    systemUiVisibility =
                        ThemeManager.getThemeStatusBarFlags(it) or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                }
            }
            cinematicFadeView?.let {
                it.postDelayed({
                    it.fadeOut()
                }, 100L)
            }
        }

        // During loading or playback of content that has not ended, local playback is paused and
        // casting continues. In any other case the play button returns.
        if ((started || isLoadingVideo) && ended.not()) {
            if (isLoadingVideo || player?.isPlaying == true) {
                if (!isConnectedToChromecast()) {
                    player?.pause()
                }
            }
        } else {
            showPlayButton()
        }
    }

    /**
     * Handles clicks on the player container.
     */

    internal fun onPlayerContainerClicked() {
        if (isCollapsed()) {
            expand()
        } else if (ended) {
            player?.playbackInfo?.initialTime = 0L
            if (video?.isLiveVideo == true) {
                startPlayer()
            } else if (video?.isLiveVideo == false) {
                player?.startPlayback()
                hidePlayButton(false)
            }
            ended = false
        } else {
            playWhenReady = true
        }
    }

    /**
     * Access helper functions.
     */

    private fun showSubscribeDialog() {
        vhxFullscreenBehavior.exitFullscreen()
        getHomeActivity()?.launchAccessGate(LaunchAnimation.SLIDE)
        getHomeActivity()?.requestVHXPlayerService(SubscribeDestroyPlayer)
        AndroidSchedulers.mainThread().scheduleDirect {
            started = false
            resetPlayer()
        }
    }

    /**
     * Refreshes the comment box permissions and the up-next list. Then it replays the stored
     * action; with none stored, nothing else happens.
     */
    private fun onAccessGranted() {
        comment_box?.updateCommentBoxPermissions()
        videoPagerAdapter?.reloadUpNext()
        when (lastAuthorizedAction) {
            AuthorizedAction.DOWNLOAD -> video_top_bar?.performDownloadAction()
            AuthorizedAction.MY_LIST -> video_top_bar?.performWatchlistAction()
            AuthorizedAction.COMMENT -> findCommentDetailFragment()?.updateCommentPermissions()
            else -> { /* no ops */ }
        }
    }

    /**
     * Child fragments that implement this interface are told each time the screen expands,
     * collapses or is dismissed.
     */
    interface VideoDetailUiStateListener {
        enum class UiState {
            COLLAPSED,
            DISMISSED,
            EXPANDED,
        }

        fun onVideoDetailUiStateChanged(currentState: UiState)
    }

    /**
     * Does nothing while the fragment is not visible. The history gets the current video and
     * collection only when moving forward. Autoplay carries over only while resumed, and
     * fullscreen follows the current state. The up-next collection replaces the current one when
     * given. The arguments are replaced only while resumed, but the new bundle is always loaded.
     */
    private fun goToVideo(
        videoId: Long,
        upNextCollectionId: Long?,
        autoPlay: Boolean = true,
        countsAsGoingForward: Boolean = false
    ) {
        if (!isVisible) return

        val currentCollectionId = arguments?.getLong("VideoDetail.collectionId", -1L)

        // Remember the video being left so it can be returned to later
        video?.id
            ?.takeIf { countsAsGoingForward }
            ?.let { id -> videoHistoryBackStack.push(Pair(id, currentCollectionId)) }

        val bundle = Bundle()
        bundle.putLong("VideoDetail.videoId", videoId)
        customAccentColor?.let { bundle.putInt("VideoDetail.color", it) }
        bundle.putBoolean("VideoDetail.autoplay", autoPlay && isResumed)
        bundle.putBoolean("VideoDetail.fullscreen", isFullscreen())
        (upNextCollectionId ?: currentCollectionId)?.let { bundle.putLong("VideoDetail.collectionId", it) }
        parentTvodId?.let { bundle.putLong("VideoDetail.tvodId", it) }

        if (isResumed) {
            arguments = bundle
        }

        loadNewVideo(bundle)
    }

    // -- Public API -- //

    fun loadNewVideo(args: Bundle) {
        val videoId = args.getLong("VideoDetail.videoId", -1L)

        if (!isFullscreen()) {
            expand(loadingImage = true, sendAnalyticsEvent = video?.id == videoId)
        }

        if (videoId >= 0 && videoId == currentTrackInfo?.trackID) {
            video_detail_loading?.visibility = View.INVISIBLE // Hide the loading wheel if showing
            return
        }

        timeoutHandler.removeCallbacksAndMessages(null)

        // The old controls lose their listener, any comment detail is popped, all playback flags
        // are cleared and any pending playback request is disposed before the new load, so events
        // from the previous video cannot act on the new one.
        this.player?.controls?.setControlsListener(null)
        popCommentDetailFragmentIfNeeded()
        this.video = null
        this.autoPlay = false
        this.started = false
        this.isLoadingVideo = false
        this.wasPlaying = false
        this.ended = false

        playWhenReady = false
        playbackRequestDisposable?.dispose()

        homeActivity?.requestVHXPlayerService { }

        hideErrorMessage()
        hideVideoWrapper()

        loadVideoInfo(args)
    }

    // -- Private API -- //

    internal fun showMetadataSearch(metadata: SearchableMetadata) {
        val fragment = childFragmentManager.findFragmentByTag("tv.vhx.video.metadata.MetadataSearchFragment")
        if (fragment is MetadataSearchFragment) {
            collapse(ShowMetadataSearchAction(fragment, metadata, this))
        } else {
            val currentVideoId = video?.id

            val metadataSearchFragment = MetadataSearchFragment.newInstance(
                metadata,
                parentCollectionId,
                currentVideoId
            )

            val transaction = childFragmentManager.beginTransaction()

            transaction.setCustomAnimations(
                R.anim.fade_in_fast,
                0,
                0,
                R.anim.fade_out_fast
            ).add(
                R.id.container_metadata_search,
                metadataSearchFragment,
                "tv.vhx.video.metadata.MetadataSearchFragment"
            )

            transaction.setReorderingAllowed(true)
            transaction.commit()

            collapse { metadataSearchFragment.startObserving() }
        }
    }

    /**
     * When already expanded, only the loading view is faded in (if asked) before endAction runs.
     * Otherwise any metadata search is disposed and the collapsed thumbnail takes the current
     * image for the animation. Playback paused by a collapse resumes when the transition ends.
     */
    private fun expand(
        loadingImage: Boolean = false,
        sendAnalyticsEvent: Boolean = true,
        endAction: () -> Unit = {}
    ) {
        if (constraints.state == VideoDetailConstraints.State.EXPANDED) {
            if (loadingImage) {
                video_detail_loading?.fadeIn { endAction() }
            } else {
                endAction()
            }
            return
        }

        // Destroy the metadata search if it exists
        val metadataSearchFragment = childFragmentManager.findFragmentByTag("tv.vhx.video.metadata.MetadataSearchFragment")
        (metadataSearchFragment as? MetadataSearchFragment)?.dispose()

        // set pixel/bitmap drawable in animating thumbnail
        if (video_thumbnail_collapsed?.drawable != video_thumbnail?.drawable) {
            video_thumbnail_collapsed?.setImageDrawable(video_thumbnail?.drawable)
        }

        val transition = ExpandVideoDetailTransition(isDismissed()) {
            // Video wasn't paused before expand so start video playing automatically
            if (wasPlaying) {
                player?.play()
                wasPlaying = false
            }
            endAction()
        }

        container?.let { TransitionManager.beginDelayedTransition(it, transition) }

        constraints.applyConstraints(VideoDetailConstraints.State.EXPANDED, transition)

        if (!loadingImage) {
            video_detail_loading?.visibility = View.INVISIBLE
        }

        notifyUiStateChangeToChildFragments(VideoDetailUiStateListener.UiState.EXPANDED)
        if (sendAnalyticsEvent) {
            AnalyticsClient.sendScreenEvent(Screen.VIDEO_DETAIL, parentCollectionId, video?.id, parentTvodId)
        }
    }

    /**
     * When already collapsed, endAction runs at once. Playing video is paused and marked in
     * wasPlaying so expand() can resume it. An expandable description is reset at the end of the
     * transition.
     */
    private fun collapse(endAction: () -> Unit = {}) {
        if (constraints.state == VideoDetailConstraints.State.COLLAPSED) {
            endAction()
            return
        }

        // Set pixel/bitmap drawable in animating thumbnail
        if (video_thumbnail_collapsed?.drawable != video_thumbnail?.drawable) {
            video_thumbnail_collapsed?.setImageDrawable(video_thumbnail?.drawable)
        }

        player?.let { player ->
            if (player.isPlaying) {
                wasPlaying = true
                player.pause()
            }
        }

        val transition = CollapseVideoDetailTransition {
            video_expandable_description
                ?.takeUnless { it.alwaysExpanded }
                ?.resetDescriptionView()
            endAction()
        }

        container?.let { TransitionManager.beginDelayedTransition(it, transition) }

        constraints.applyConstraints(VideoDetailConstraints.State.COLLAPSED, transition)

        notifyUiStateChangeToChildFragments(VideoDetailUiStateListener.UiState.COLLAPSED)
    }

    /**
     * Dismissing again is ignored. Playing video is paused and marked for later resume before the
     * dismiss transition starts.
     */
    private fun dismissPlayerContainer() {
        if (constraints.state == VideoDetailConstraints.State.DISMISSED) {
            return
        }

        this.player?.let { player ->
            if (player.isPlaying) {
                this.wasPlaying = true
                player.pause()
            }
        }

        val transition = DismissVideoDetailTransition()

        container?.let { TransitionManager.beginDelayedTransition(it, transition) }

        constraints.applyConstraints(VideoDetailConstraints.State.DISMISSED, transition)

        notifyUiStateChangeToChildFragments(VideoDetailUiStateListener.UiState.DISMISSED)
    }

    private fun notifyUiStateChangeToChildFragments(currentState: VideoDetailUiStateListener.UiState) {
        childFragmentManager.fragments.forEach { fragment ->
            if (fragment is VideoDetailUiStateListener) {
                fragment.onVideoDetailUiStateChanged(currentState)
            }
        }
    }

    /**
     * The search fragment is removed with a fast fade-out as its exit animation. Nothing happens
     * when none is attached.
     */
    private fun VideoDetailFragment.removeMetadataSearchFragment() {
        val metadataSearchFragment = childFragmentManager.findFragmentByTag("tv.vhx.video.metadata.MetadataSearchFragment")

        metadataSearchFragment?.let { fragment ->
            childFragmentManager.beginTransaction()
                .setCustomAnimations(
                    0,
                    R.anim.fade_out_fast,
                    0,
                    0,
                )
                .remove(fragment)
                .setReorderingAllowed(true)
                .commit()
        }
    }

    /**
     * From dismissed, the search is removed and the activity's back press runs. From collapsed,
     * the screen expands first and the search is removed only after the transition ends, so it
     * does not disappear under the animation.
     */
    fun closeMetadataSearch() {
        when {
            isDismissed() -> {
                removeMetadataSearchFragment()
                homeActivity?.onBackPressed()
            }
            isCollapsed() -> {
                expand(
                    endAction = {
                        removeMetadataSearchFragment()
                    }
                )
            }
        }
    }

    private fun isDismissed(): Boolean = constraints.state == VideoDetailConstraints.State.DISMISSED

    fun isCollapsed(): Boolean = constraints.state == VideoDetailConstraints.State.COLLAPSED

    // -- Animation methods -- //

    private fun fadeOutAndRemove(view: View) {
        view.animate()
            .alpha(0f)
            .setDuration(300)
            .withEndAction {
                view.removeFromParent()
            }
            .start()
    }

    private fun OfflineVideo.justReturnSomething(): OfflineVideo {
        return this
    }

    private fun shouldBlockDescriptionTouch(
        alwaysExpanded: Boolean,
        view: View,
        event: MotionEvent
    ): Boolean {
        return when (alwaysExpanded) {
            true -> false
            else -> true
        }
    }

    /**
     * SOFT_INPUT_ADJUST_NOTHING keeps the keyboard from resizing or panning this layout when the
     * comment box takes focus.
     */
    override fun overrideWindowSoftInputMode(): Int {
        return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
    }
}
