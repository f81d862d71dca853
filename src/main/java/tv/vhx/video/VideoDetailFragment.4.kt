package tv.vhx.video

import android.content.res.Configuration
import android.graphics.Color
import android.view.View
import android.view.WindowManager
import androidx.transition.Fade
import androidx.transition.Slide
import com.valrebex.player.controls.VimeoPlayerControls
import com.valrebex.player.core.FullscreenBehavior
import com.valrebex.player.ott.models.video.OttVideo
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import java.util.Stack
import java.util.concurrent.TimeoutException
import kotlin.Pair
import tv.vhx.ModalBaseFragment
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.extension.debugLog
import tv.vhx.extension.isInPictureInPictureMode
import tv.vhx.extension.onClick
import tv.vhx.permission.PermissionManager
import tv.vhx.util.Device
import tv.vhx.video.metadata.MetadataSearchFragment
import tv.vhx.video.playback.VHXFullscreenBehavior
import tv.vhx.video.playback.VHXVideoPlayer

class VideoDetailFragment : ModalBaseFragment() {

    companion object {
        private const val METADATA_SEARCH_FRAGMENT_TAG = "tv.vhx.video.metadata.MetadataSearchFragment"
    }

    enum class AuthorizedAction {
        DOWNLOAD,
        COMMENT,
        MY_LIST
    }

    var player: VHXVideoPlayer? = null
    var fixedFullscreenMode: Boolean = false
    val vhxFullscreenBehavior = VHXFullscreenBehavior(false)
    var cancelLoading: Boolean = false

    private var videoPagerAdapter: VideoPagerAdapter? = null

    private lateinit var constraints: VideoDetailConstraints
    private var wasPlayingAd = false
    private var wasPlaying: Boolean = false
    private var closeNoHistory: Boolean = false

    private val disposables = CompositeDisposable()
    private val videoHistoryBackStack: Stack<Pair<Long, Long>> = Stack()

    var started = false
    private var ended = false

    private lateinit var vimeoPlayerControlsListener: VimeoPlayerControls.VimeoPlayerControlsListener
    private var video: OttVideo? = null

    /**
     * Layout work is posted to the main thread instead of run inline, so it happens after the
     * configuration change has been handled rather than inside this callback.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        AndroidSchedulers.mainThread().scheduleDirect {
            if (isInPictureInPictureMode) {
                refreshLayout(transitionToFullscreen = true)
            } else {
                // Fullscreen layout needs both fullscreen state and landscape orientation; in
                // portrait the expanded layout is used even while fullscreen.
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

        // The play button comes back only after leaving picture-in-picture when playback never
        // started and the player exists and is paused; a null player leaves it hidden.
        if (!isInPictureInPictureMode && !started && player?.isPlaying == false) {
            showPlayButton()
        }
    }

    /**
     * Branch order matters: the first matching state wins. Returning false lets the host handle
     * back and close this fragment; returning true means the press was handled here.
     */
    override fun onBackPressed(): Boolean {
        when {
            popCommentDetailFragmentIfNeeded() -> {
                videoPagerAdapter?.refreshComments()
            }
            isCollapsed() -> {
                closeMetadataSearch()
            }
            // The dismissed state clears the container's transition group and zeroes the fade,
            // with the thumbnail, player and info views excluded from the shared-element return.
            isDismissed() -> {
                container?.transitionGroup = false

                if (Device.getType() == Device.Type.PHONE) {
                    returnTransition = Slide()
                }

                sharedElementReturnTransition = Fade().setDuration(0).excludeTarget(R.id.video_thumbnail, true).excludeTarget(R.id.video_player_container, true).excludeTarget(R.id.video_info_container, true)

                return false
            }
            isFullscreen() -> when {
                // Fullscreen is left first, and back is re-sent to the activity only when the
                // state-change callback fires. The listener removes itself on that first change,
                // so it runs once.
                closeNoHistory || fixedFullscreenMode -> {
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
            // With no history to walk back through, back closes this fragment. The slide-and-fade
            // return is used only when the history stack still holds entries.
            !isFullscreen() && (closeNoHistory || fixedFullscreenMode) -> {
                if (videoHistoryBackStack.isNotEmpty()) {
                    returnTransition = Slide()
                    sharedElementReturnTransition = Fade().excludeTarget(R.id.video_thumbnail, true)
                }
                disposables.clear()
                return false
            }
            // Closing without Chromecast sets cancelLoading and destroys the shared player through
            // the service. While casting, the player is kept and the host just handles back.
            isCollapsed() || isDismissed() || videoHistoryBackStack.isEmpty() -> {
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

    override fun onEnteredForeground() {
        // After returning to the foreground, playback resumes only if an ad was playing and the
        // player is still expanded.
        if (wasPlayingAd && !(isCollapsed() || isDismissed())) {
            player?.play()
        }
        super.onEnteredForeground()
    }

    override fun onDimBackgroundPressed(): Unit? {
        // The flag is set before the base handler runs, so any back handling it triggers already
        // sees closeNoHistory.
        closeNoHistory = true
        return super.onDimBackgroundPressed()
    }

    override fun onAuthenticateStateChanged(isAuthenticated: Boolean) {
        // A login change that now grants access to the current video unlocks it right away.
        if (PermissionManager.hasPermission(video)) {
            onAccessGranted()
        }

        comment_box?.updateCommentBoxPermissions()
    }

    /**
     * By default the fragment counts as paused whenever it is not resumed. Nothing here runs while
     * connected to Chromecast or while the current player is casting.
     */
    private fun stopPlaybackIfNeeded(isFragmentPaused: Boolean = !isResumed()) =
            getHomeActivity()?.takeIf { !isConnectedToChromecast() }?.requestVHXPlayerService { vhxPlayerService ->
                val vhxVideoPlayer: VHXVideoPlayer? = vhxPlayerService.currentPlayer

                vhxVideoPlayer?.takeIf { !it.isCasting() }?.apply {
                    // Playback is always paused under the subscription screen or when collapsed or
                    // dismissed. Otherwise it pauses only if it was playing, not ended, the
                    // fragment is paused, no error is shown, it is not in picture-in-picture and
                    // background audio is off.
                    val needsToPause = getHomeActivity()?.findSubscriptionFragment() != null
                            || isCollapsed()
                            || isDismissed()
                            || (isPlaying == true && !ended && isFragmentPaused && video_error_view?.isShown != true && !isInPictureInPictureMode && !VHXApplication.preferences.backgroundAudio)
                    this@VideoDetailFragment.debugLog("is playing: $isPlaying, is paused: $isFragmentPaused")
                    if (needsToPause) {
                        wasPlaying = true
                        pause()
                    }
                }

                // When the fragment is being removed and not casting, the player is destroyed.
                // This check runs even when the pause step above was skipped.
                if (isRemoving && !isConnectedToChromecast()) {
                    cancelLoading = true
                    vhxPlayerService.destroyPlayer()
                }
            }

    private fun refreshLayout(transitionToFullscreen: Boolean) {
        val controlsView: View? = (player?.controls?.view)?.findViewById(R.id.bottom_bar_layout)
        val sidePadding = VHXApplication.res.getDimensionPixelSize(R.dimen.margin_8dp)

        // fixedFullscreenMode forces the fullscreen layout whatever state is requested.
        if (transitionToFullscreen || fixedFullscreenMode) {
            activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            constraints.applyConstraints(VideoDetailConstraints.State.FULL_SCREEN)
            val sidePaddingFullscreen = VHXApplication.res.getDimensionPixelSize(R.dimen.margin_48dp)
            val sidePaddingFullscreenTop = VHXApplication.res.getDimensionPixelSize(R.dimen.margin_24dp)
            // The top bar's left padding is the fullscreen padding minus the normal side padding.
            // With 48dp and 8dp margins that leaves 40dp.
            video_top_bar?.setPadding(sidePaddingFullscreen - sidePadding, sidePaddingFullscreenTop, sidePaddingFullscreen, 0)
            controlsView?.setPadding(sidePaddingFullscreen, 0, sidePaddingFullscreen, sidePaddingFullscreenTop)
            setUseModalLayout(false)
        } else {
            // Outside fullscreen only tablets use the modal layout.
            setUseModalLayout(Device.getType() == Device.Type.TABLET)
            video_top_bar?.setPadding(0, 0, sidePadding, 0)
            controlsView?.setPadding(sidePadding, 0, sidePadding, 0)
            // Expanded constraints are applied only when the player is neither collapsed nor
            // dismissed, so refreshing the layout never expands those states.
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

        // A tap on a collapsed player expands it. Controls toggle only after playback has started
        // and while not dismissed.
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

        collapsed_info_container?.setOnClickListener {
            expand()
        }

        video_error_view?.setActionPressed {
            hideErrorMessage()
            // Retry rules: while connected to Chromecast, disconnect. Before the first start, for
            // any error except timeout, do a fresh start. Otherwise, and always after a timeout,
            // restart with the current playback info.
            val isTimeout: Boolean = video_error_view?.getErrorType() == VideoErrorView.ErrorType.TIMEOUT
            if (isConnectedToChromecast()) {
                castManager?.disconnect()
            } else if (!started && !isTimeout) {
                startPlayer()
            } else {
                restartPlayback()
            }
        }

        video_top_bar?.setActionCallback { action: VHXVideoActionBar.Action ->
            when (action) {
                is VHXVideoActionBar.Action.MinimizeButtonPressed -> {
                    closeNoHistory = true
                    popCommentDetailFragmentIfNeeded()
                    getHomeActivity()?.onBackPressed()
                }
                is VHXVideoActionBar.Action.DialogDismiss -> {
                    // Closing a dialog while in fullscreen re-enters fullscreen so the window
                    // state matches again.
                    if (isFullscreen()) vhxFullscreenBehavior.enterFullscreen()
                }
                is VHXVideoActionBar.Action.Forbidden -> {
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
        // started is reset before reloading so the UI treats the restart like a first start.
        started = false

        player?.getPlaybackInfo()?.run {
            hidePlayButton(animated = true)
            player?.loadVideo(this)
            player?.startPlayback()
            // The timeout is armed only when the video is known to be non-live. Live videos, and a
            // null video, get no timeout.
            timeoutHandler.takeIf { this@VideoDetailFragment.getVideo()?.isLiveVideo() == false }
                    ?.postDelayed(
                            {
                                // If playback has not begun within startPlaybackTimeout, the
                                // controls receive a TimeoutException, and a later retry restarts
                                // playback.
                                player?.controls?.onVideoPlayerError(TimeoutException())
                            },
                            startPlaybackTimeout)
        }
    }
    
    //endregion
}
