package tv.vhx.video

import android.media.MediaCodec
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.valrebex.player.controls.ContinuousPopupView
import com.valrebex.player.controls.VimeoPlayerControls
import com.valrebex.player.core.PlaybackInfo
import com.valrebex.player.ott.live.OttLiveStreamPlaybackFailedException
import com.valrebex.player.ott.models.video.OttStreamProvider
import com.valrebex.player.ott.models.video.OttVideo
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import java.util.Stack
import tv.vhx.ModalBaseFragment
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.video.isLiveAndPendingOrEnded
import tv.vhx.branded.BrandedManager
import tv.vhx.branded.getBrandedProductApiClient
import tv.vhx.comment.CommentBox
import tv.vhx.extension.errorResponse
import tv.vhx.extension.hideThumb
import tv.vhx.extension.isForbiddenException
import tv.vhx.extension.isInPictureInPictureMode
import tv.vhx.extension.lazyBind
import tv.vhx.extension.showThumb
import tv.vhx.util.download.isSubtitlesRelated
import tv.vhx.util.download.showErrorDialog
import tv.vhx.util.imaging.ImageHelper
import tv.vhx.video.playback.TrackInfo
import tv.vhx.video.playback.VHXVideoPlayer

class VideoDetailFragment : ModalBaseFragment() {

    private val container: ConstraintLayout? by lazyBind(R.id.container)
    private val video_top_bar: VHXVideoActionBar? by lazyBind(R.id.video_top_bar)
    private val comment_box: CommentBox? by lazyBind(R.id.comment_box)
    private val video_error_view: VideoErrorView? by lazyBind(R.id.video_error_view)
    private val video_detail_loading: TextView? by lazyBind(R.id.video_detail_loading)
    private val video_wrapper: VideoWrapper? by lazyBind(R.id.video_wrapper)
    private val metadata_cast_and_crew: View? by lazyBind(R.id.metadata_cast_and_crew)
    private val collapsed_close_button: ImageButton? by lazyBind(R.id.collapsed_close_button)
    private val video_player_container: CardView? by lazyBind(R.id.video_player_container)
    private val video_thumbnail_collapsed: ImageView? by lazyBind(R.id.video_thumbnail_collapsed)
    private val collapsed_info_container: LinearLayout? by lazyBind(R.id.collapsed_info_container)
    private val outer_seek_bar: AppCompatSeekBar? by lazyBind(R.id.outer_seek_bar)
    private val tab_layout: TabLayout? by lazyBind(R.id.tab_layout)
    private val view_pager: ViewPager? by lazyBind(R.id.view_pager)
    private val metadata_parent_title: TextView? by lazyBind(R.id.metadata_parent_title)
    private val video_info_title: TextView? by lazyBind(R.id.video_info_title)
    private val collapsed_title: TextView? by lazyBind(R.id.collapsed_title)
    private val video_info_subtitle: TextView? by lazyBind(R.id.video_info_subtitle)
    private val collapsed_subtitle: TextView? by lazyBind(R.id.collapsed_subtitle)
    private val tags_metadata_title: TextView? by lazyBind(R.id.tags_metadata_title)
    private val tags_metadata: TextView? by lazyBind(R.id.tags_metadata)
    private val video_expandable_description: TextView? by lazyBind(R.id.video_expandable_description)
    private val view_less_textview: TextView? by lazyBind(R.id.view_less_textview)
    private val metadata_container: LinearLayout? by lazyBind(R.id.metadata_container)
    private val video_thumbnail: ImageView? by lazyBind(R.id.video_thumbnail)
    private val info_scrollview: NestedScrollView? by lazyBind(R.id.info_scrollview)
    private val info_and_tabs_bar_layout: LinearLayout? by lazyBind(R.id.info_and_tabs_bar_layout)
    private val buffering_progress_bar: ProgressBar? by lazyBind(R.id.buffering_progress_bar)
    private val play_button: ImageView? by lazyBind(R.id.play_button)
    private val purchase_button_group: LinearLayout? by lazyBind(R.id.purchase_button_group)
    private val purchase_button: Button? by lazyBind(R.id.purchase_button)

    private var currentTrackInfo: TrackInfo? = TrackInfo()

    internal var isLoadingVideo: Boolean = false

    internal var fixedFullscreenMode: Boolean = false

    internal var player: VHXVideoPlayer? = null

    internal var started: Boolean = false
    private var ended = false
    private var initialTime = 0L
    private var shouldGoToNextVideo = false

    private var lastAuthorizedAction: AuthorizedAction? = null

    var video: OttVideo? = null
        private set

    private val disposables = CompositeDisposable()

    private val productApiClient: VimeoOTTApiClient.ProductApiClient = VimeoOTTApiClient.getBrandedProductApiClient()
    private var videoPagerAdapter: VideoPagerAdapter? = null

    // Pairs of video id and up next collection id, used to go back to previous media
    private val videoHistoryBackStack = Stack<Pair<Long, Long?>>()

    internal val timeoutHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

    private val cinematicFadeViewHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

    private val vhxVideoPlayerListener = object : VHXVideoPlayer.VHXVideoPlayerListener {

        override fun onStartedLoadingVideo() {
            // Live videos that are pending or already ended skip the buffering indicator, since no
            // stream is loading for them.
            activity?.takeUnless { video?.isLiveAndPendingOrEnded == true }?.runOnUiThread {
                player?.controls?.onVideoPlayerStartedBuffering()
            }
        }

        override fun onAdStarted() {
            showVideoWrapper()
        }

        override fun onAdFinished() {
        }

        override fun onContentStarted() {
            showVideoWrapper()
            isLoadingVideo = false
            // Content has started, so any pending load timeout is cancelled before it can report a
            // failure.
            timeoutHandler.removeCallbacksAndMessages(null)
            hideErrorMessage()
            // stopPlaybackIfNeeded runs after the state is cleared, so it sees the video as loaded
            // rather than still loading.
            stopPlaybackIfNeeded()
        }

        override fun onContentPaused() {
        }

        override fun onContentResumed() {
        }

        override fun onDecryptionError(exception: Exception) {
            // The first decryption failure forces SD quality and reloads from the current
            // position; because the flag stays set, a second failure falls through to the error
            // dialog and closes the player instead of retrying forever.
            if (!OttStreamProvider.forceSdQuality) {
                OttStreamProvider.forceSdQuality = true
                val playbackInfo = player?.playbackInfo
                if(playbackInfo != null) {
                    // Copying the existing playback info with the current timecode as the initial
                    // time resumes at the same spot rather than restarting the video.
                    player?.loadVideo(PlaybackInfo.Builder(playbackInfo.streamProvider, playbackInfo).setInitialTime(player!!.currentTimecode).build())
                    player?.startPlayback()
                }
            } else {
                context?.let { context ->
                    exception.cause.takeIf {
                            e -> e is MediaCodec.CryptoException
                    }?.let {
                        (it as MediaCodec.CryptoException).showErrorDialog(context) { showErrorMessage(exception) }
                    }
                }
                onBackPressed()
            }
        }

        override fun onCastStateChanged(isCasting: Boolean) {
        }

        override fun onBufferingStateChanged(isBuffering: Boolean) {
            // A new buffering phase means playback is recovering, so a stale error message is
            // hidden.
            if(isBuffering) {
                hideErrorMessage()
            }
        }

        override fun onContentFinished() {
        }
    }

    private val vimeoPlayerControlsListener: VimeoPlayerControls.VimeoPlayerControlsListener = object : VimeoPlayerControls.VimeoPlayerControlsListener {
        override fun setupContinuousPopupForNextMedia(continuousPopupView: ContinuousPopupView) {
            videoPagerAdapter?.upNextItems?.firstOrNull()?.let { nextVideo ->
                continuousPopupView.title = nextVideo.title
                ImageHelper.load(continuousPopupView.thumbnailImageView, nextVideo.thumbnails?.aspectRatio16by9?.small)
                continuousPopupView.setOnRemainingTimeUpdatedListener { remainingTime ->
                    if (remainingTime <= 0 && isAdded) {
                        continuousPopupView.visibility = View.GONE
                    }
                }
            }
        }

        override fun onSubtitlesAvailable() {
            val videoId = video?.id ?: return
            val playbackInfo = player?.playbackInfo ?: return
            // The first closed caption track is the fallback when no preference was saved for this
            // video.
            val defaultTextTrack = player?.textTracks?.firstOrNull { it.isClosedCaption }
            val textTrackId = VHXApplication.preferences.getTextTrackId(videoId, playbackInfo.textTracks, defaultTextTrack)
            player?.selectedTextTrackId = textTrackId
        }

        override fun onSubtitlesButtonPressed() {
            context?.let { context ->
                val subTitleOptions = mutableListOf(VHXApplication.getString(R.string.video_player_dialog_select_subtitle_disable_option_text))
                val videoId = video?.id ?: return
                player?.textTracks?.let { textTracks ->
                    textTracks.forEach { subTitleOptions.add(it.label) }

                    val defaultTextTrack = player?.textTracks?.firstOrNull { it.isClosedCaption }
                    val textTrackId = player?.playbackInfo?.let { playbackInfo ->
                        VHXApplication.preferences.getTextTrackId(videoId, playbackInfo.textTracks, defaultTextTrack)
                    }

                    // A track counts as checked if it matches the saved preference or the track
                    // name the cast session is using, compared without case.
                    var checkedItem = textTracks.indexOfFirst { textTrack ->
                        textTrack.id == textTrackId || textTrack.label.equals(castManager?.currentTextTrackName, ignoreCase = true)
                    }
                    // indexOfFirst returns -1 when no track matches, so the increment maps that to
                    // 0, the disable option, and shifts real tracks by one to sit after it.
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
                    // Showing the dialog can leave fullscreen, so re-entering it on dismiss
                    // restores the immersive state if the player is still fullscreen.
                    builder.setOnDismissListener {
                        if (player?.isFullscreen() == true) {
                            player?.enterFullscreen()
                        }
                    }
                    builder.show()
                }
            }
        }

        override fun onVideoEnded(hasEnded: Boolean, playNext: Boolean) {
            // The play-next choice is recorded even when the ended guard below skips the rest, so
            // later calls can still update it.
            shouldGoToNextVideo = playNext

            // This may get called multiple times, so guard against resetting the layout more than once
            if (!ended) {
                ended = true
                // In picture-in-picture the layout and player are left untouched, and ended stays
                // true, so later calls do nothing.
                if (this@VideoDetailFragment.isInPictureInPictureMode()) {
                    return
                }

                // Always reset the video state
                video?.let {
                    resetPlayState(it)
                }

                // The video moves on only if the controls asked for it and an up next item exists;
                // otherwise the player is reset and leaves fullscreen.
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
                    // In fixed fullscreen mode the whole screen is the player, so finishing the
                    // video also closes it.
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

        override fun goToNextMedia() {
            videoPagerAdapter?.upNextItems?.getOrNull(0)?.let {
                // Going forward lets goToVideo push the current video onto the back stack so
                // goToPreviousMedia can return to it.
                goToVideo(it.id, it.upNextCollectionId, countsAsGoingForward = true)
            }
        }

        override fun goToPreviousMedia() {
            // pop throws EmptyStackException on an empty history, so this relies on the controls
            // offering "previous" only when an entry exists.
            val lastVideo = videoHistoryBackStack.pop()
            goToVideo(lastVideo.first, lastVideo.second)
        }

        override fun onControlsVisibilityChanged(isShowing: Boolean) {
            val playingAd = player?.isDisplayingAd() ?: false
            val live = video?.isLiveVideo ?: false
            // The minimize button stays visible while the error view is shown, even with the
            // controls hidden, so the user can still leave.
            val showMinimizeButton = (!this@VideoDetailFragment.isInPictureInPictureMode() && isShowing) || video_error_view?.isShown ?: false
            video_top_bar?.setMinimizeButtonVisible(showMinimizeButton)
            video_top_bar?.setActionButtonsVisible(showMinimizeButton && !playingAd)
            video_top_bar?.setTitleVisible(showMinimizeButton && live && isFullscreen() && !playingAd)
            // The seek bar thumb is hidden for live video, while loading, and in
            // picture-in-picture, where seeking is not offered.
            if (!this@VideoDetailFragment.isInPictureInPictureMode() && isShowing && !isLoadingVideo && !live) {
                outer_seek_bar?.showThumb()
            } else {
                outer_seek_bar?.hideThumb()
            }
        }

        fun resetPlayState(video: OttVideo) {
            // Reset the play state so the video starts from the beginning next time
            activity?.runOnUiThread {
                // A play state of 0 makes the next playback start from the beginning; a failure is
                // only logged, since this update is best effort.
                VimeoOTTApiClient.product(BrandedManager.brandedProduct).video(video.id)
                        .updatePlayState(0, player?.videoDuration?.seconds)
                        .subscribeBy(onError = { it.printStackTrace() })
                        .addTo(disposables)
                // initialTime is cleared together with the server state so a replay in this
                // fragment also starts at 0.
                initialTime = 0
            }
        }

        override fun onError(ex: Exception) {
            // Any error ends the loading phase, so the pending timeout is cancelled to avoid a
            // second error report.
            timeoutHandler.removeCallbacksAndMessages(null)

            val errorResponse = ex.errorResponse
            // Error code 5100 goes to the concurrent viewing dialog and skips analytics logging
            // and the generic error view.
            if(errorResponse != null && errorResponse.code == 5100) {
                showConcurrentViewingDialog(errorResponse)
            }
            else if (ex.isForbiddenException) {
                video_top_bar?.setMinimizeButtonVisible(true)
                // A forbidden error on rental content sends the user to purchase; otherwise the
                // saved action is cleared before access is checked again, so it is not replayed.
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
                // Errors caused by a CryptoException show no error view here, because
                // onDecryptionError handles them.
                if(ex.cause !is MediaCodec.CryptoException){
                    showErrorMessage(ex)
                }
            }
        }
    }
}
