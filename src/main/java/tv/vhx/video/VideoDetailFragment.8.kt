package tv.vhx.video

import android.view.View
import android.view.WindowManager
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.fragment.app.setFragmentResult
import com.valrebex.player.controls.VimeoPlayerControlProfile
import com.valrebex.player.controls.VimeoPlayerControls
import com.valrebex.player.controls.VimeoPlayerControlsConfig
import com.valrebex.player.core.FullscreenBehavior
import com.valrebex.player.ott.models.video.LiveStatus
import com.valrebex.player.ott.models.video.OttVideo
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import java.util.Stack
import tv.vhx.ModalBaseFragment
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.response.ErrorResponse
import tv.vhx.extension.fadeIn
import tv.vhx.extension.fadeOut
import tv.vhx.extension.hideThumb
import tv.vhx.extension.isInPictureInPictureMode
import tv.vhx.permission.PermissionManager
import tv.vhx.tvod.TvodManager
import tv.vhx.ui.access.LaunchAnimation
import tv.vhx.util.Branded
import tv.vhx.util.DateUtils
import tv.vhx.util.ui.theme.ThemeManager
import tv.vhx.video.playback.VHXFullscreenBehavior
import tv.vhx.video.playback.VHXVideoPlayer

class VideoDetailFragment : ModalBaseFragment() {

    enum class AuthorizedAction {
        DOWNLOAD,
        COMMENT,
        MY_LIST
    }

    /**
     * Player stuff
     */

    private var video: OttVideo? = null
    private var wasPlayingAd: Boolean = false
    internal var player: VHXVideoPlayer? = null
    internal var started = false
    private var ended = false
    private var lastAuthorizedAction: AuthorizedAction? = null

    /**
     * Fullscreen / cinematic mode stuff
     */

    internal var fixedFullscreenMode = false
    internal var isLoadingVideo: Boolean = false
    private var videoPagerAdapter: VideoPagerAdapter? = null
    internal val vhxFullscreenBehavior = VHXFullscreenBehavior(false)
    internal var shouldGoFullscreen = false
    internal var cinematicFadeView: View? = null

    /**
     * Misc
     */

    private val compositeDisposable = CompositeDisposable()
    private val videoHistoryBackStack = Stack<Pair<Long, Long>>()

    /**
     * Player listeners
     */

    private lateinit var vhxVideoPlayerListener: VHXVideoPlayer.VHXVideoPlayerListener

    lateinit var vimeoPlayerControlsListener: VimeoPlayerControls.VimeoPlayerControlsListener
        private set

    private fun hideErrorMessage() {
        video_error_view?.hide()
        player?.controls?.showAllControls()
    }

    private fun resetPlayer() {
        player?.controls?.hide()
        hideVideoWrapper()
        // In picture-in-picture mode the play button stays hidden.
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
                // Any previous controls are detached from both the playback and ad listeners
                // before new ones are made; otherwise the old controls would keep getting player
                // events.
                if (it.controls != null) {
                    val controls = it.controls!!
                    it.removeVideoPlayerListener(controls)
                    it.removeVideoPlayerAdListener(controls)
                }
                val controls = VimeoPlayerControls(it, context).apply {
                    setControlsListener(vimeoPlayerControlsListener)
                    val showAutoplayButton = VHXApplication.preferences.run { isLoggedIn() && continuousPlayback }
                    val config = VimeoPlayerControlsConfig(
                            showAutoplayButton = showAutoplayButton,
                            seekBarLayout = outer_seek_bar,
                            liveEventNotStarted = getVideo()?.scheduledAt?.let { scheduledAt ->
                                "${it.context.getString(R.string.video_player_live_event_scheduled_text)}\n${DateUtils.getFormattedDateTime(scheduledAt, withIcon = true)}"
                            } ?: it.context.getString(R.string.video_player_live_event_scheduled_no_date_text),
                            liveEventFinishedMessage = it.context.getString(R.string.video_player_live_event_ended_text)
                    )

                    setConfig(config)
                    // The previous button is enabled only while earlier videos remain in the
                    // history stack.
                    setHasPreviousMedia(videoHistoryBackStack.isEmpty().not())
                }

                // Configure controls based on video type
                when {
                    // Live videos get the live-message setup and never the fixed fullscreen
                    // profile, because the first matching branch wins.
                    getVideo()?.isLiveVideo() == true -> {
                        when(getVideo()?.liveStatus) {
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
                // The owner activity is set first so the fullscreen behavior has an activity to
                // act on as soon as the player uses it.
                it.fullscreenBehavior = vhxFullscreenBehavior as FullscreenBehavior
            }
        }
    }

    internal fun showVideoWrapper() {
        video_wrapper?.apply {
            // Alpha starts at 0 so the fade-in always begins fully transparent.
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

    internal fun showPlayButton() {
        // The play button is never shown over a visible error view, but the top bar buttons below
        // are shown in every case.
        if (video_error_view?.isShown == false) {
            play_button?.let { image ->
                if (image.visibility != View.VISIBLE) {
                    image.visibility = View.VISIBLE
                    // Any running fade is cancelled so that a hide animation cannot finish later
                    // and set the button back to GONE.
                    image.animate().cancel()
                    image.animate().alpha(1f).setDuration(200).start()
                } else if (image.alpha < 1f) {
                    image.animate().alpha(1f).setDuration(200).start()
                }
            }
        }

        video_top_bar?.setMinimizeButtonVisible(true)
        video_top_bar?.setActionButtonsVisible(true)
    }

    private fun hidePlayButton(animated: Boolean) {
        play_button?.let { image ->
            if (image.visibility == View.VISIBLE) {
                if (animated) {
                    ViewCompat.animate(image)
                            .alpha(0f)
                            .setDuration(200)
                            .withEndAction { image.visibility = View.GONE }
                            .start()
                } else {
                    image.visibility = View.GONE
                }
            }
        }
    }

    private fun showConcurrentViewingDialog(errorResponse: ErrorResponse) {
        fun setConcurrentViewingFragmentResult(fragment: VideoDetailFragment, deviceLimit: Int?) {
            // -1 stands for a missing video id, both when the argument is absent and when there
            // are no arguments at all.
            val videoId = fragment.arguments?.getLong("VideoDetail.videoId", -1L) ?: -1L
            val bundle = bundleOf(
                "concurrent_action_key" to "device_count",
                "video_id" to videoId,
                "is_trailer" to fragment.fixedFullscreenMode,
                "source_tag" to fragment.tag
            )
            // The device count is put in the bundle only when the error gives a limit, so
            // receivers must treat the key as optional.
            deviceLimit?.let { concurrentCount ->
                bundle.putInt("device_count", concurrentCount)
            }
            fragment.setFragmentResult("concurrent_view", bundle)
        }

        // Pending cinematic fade callbacks are cancelled first so that none of them fades the view
        // or goes fullscreen again while the dialog is being shown.
        shouldGoFullscreen = false
        cinematicFadeViewHandler.removeCallbacksAndMessages(null)

        vhxFullscreenBehavior.exitFullscreen()
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)

        // In fixed fullscreen mode the result is posted right away and the layout and player reset
        // below are skipped.
        if (fixedFullscreenMode) {
            setConcurrentViewingFragmentResult(this@VideoDetailFragment, errorResponse.details?.limit)
            return
        }

        started = false
        refreshLayout(false)
        resetPlayer()
		val homeActivity = getHomeActivity()
		homeActivity?.requestVHXPlayerService { service -> service.stopSelf() }
        
        // When a cinematic fade view exists, the result is posted only after its fade-out ends, so
        // the dialog never shows over a half-faded overlay; without one it is posted at once.
        cinematicFadeView?.apply {
            fadeOut {
                setConcurrentViewingFragmentResult(this@VideoDetailFragment, errorResponse.details?.limit)
            }
        } ?: run {
            setConcurrentViewingFragmentResult(this@VideoDetailFragment, errorResponse.details?.limit)
        }
    }

    private fun dispatchAuthorizedAction(authorizedAction: AuthorizedAction) {
        // The action is stored before any async check, because onAccessGranted and checkUserAccess
        // read it later to decide what to run.
        lastAuthorizedAction = authorizedAction
        val tvodId = parentTvodId
        // Without a parent TVOD id, access depends on user permissions; with one, it depends only
        // on whether that TVOD is unlocked.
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
        if (!VHXApplication.preferences.isLoggedIn()) {
            handleForbiddenAction()
            return
        }

        // The result and error of the update are ignored; the check always reads the permissions
        // that PermissionManager holds afterwards.
        AccessApiClient.updateUserPermissions()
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

    private fun handleForbiddenAction() {
        // Can't subscribe in a Branded Free domain so do nothing
        if (VHXApplication.preferences.isLoggedIn() && Branded.isFree()) {
            return
        }

        showSubscribeDialog()
        // The ad state is read here, before playback is paused further down.
        wasPlayingAd = player?.isDisplayingAd ?: false
        if (cinematicFadeView?.visibility == View.VISIBLE) {
            activity?.window?.decorView?.run {
                activity?.let {
                    systemUiVisibility =
                        ThemeManager.getThemeStatusBarFlags(it) or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                }
            }
            cinematicFadeView?.let {
                // The 100 ms delay lets the system UI flags set above take effect before the
                // overlay fades out.
                it.postDelayed({
                    it.fadeOut()
                }, 100L)
            }
        }

        // Playback is paused only when a video has started or is loading and has not ended;
        // otherwise the play button is shown again.
        if ((started || isLoadingVideo) && ended.not()) {
            if (isLoadingVideo || player?.isPlaying == true) {
                // While casting, playback is left running on the receiver.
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
            // Replay after the end always starts from the beginning.
            player?.playbackInfo?.initialTime = 0L
            if (video?.isLiveVideo() == true) {
                // Live videos are restarted through startPlayer, while on-demand ones replay in
                // the current player; if the video is null, neither runs but the ended flag is
                // still cleared.
                startPlayer()
            } else if (video?.isLiveVideo() == false) {
                player?.startPlayback()
                hidePlayButton(false)
            }
            ended = false
        } else {
            setPlayWhenReady(true)
        }
    }

    /**
     * Access helper functions.
     */

    private fun showSubscribeDialog() {
        vhxFullscreenBehavior.exitFullscreen()
		getHomeActivity()?.launchAccessGate(LaunchAnimation.SLIDE)
		getHomeActivity()?.requestVHXPlayerService { service -> service.stopSelf() }
        // The reset is posted to the main thread so it runs after the access gate launch and the
        // service stop.
        AndroidSchedulers.mainThread().scheduleDirect {
            started = false
            resetPlayer()
        }
    }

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

}
