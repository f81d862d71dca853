/*
 * Extends the base player and registers itself as its own playback and ad listener, turning those
 * callbacks into VHXVideoPlayerListener events sent to a set of registered listeners. It keeps ad,
 * buffering and loading flags that outside code can read. On each progress tick it reports the
 * play position to the API every ten whole seconds. Once 90% of a video has played, it raises a
 * locally stored view count once per video id.
 */
package tv.vhx.video.playback

import android.content.Context
import android.media.MediaCodec
import android.widget.FrameLayout

import com.valrebex.player.controls.VimeoPlayerControls
import com.valrebex.player.core.PlaybackInfo
import com.valrebex.player.core.VimeoVideoPlayer
import com.valrebex.player.core.VimeoVideoPlayerAdListener
import com.valrebex.player.core.VimeoVideoPlayerListener

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy

import java.util.HashSet
import java.util.concurrent.TimeUnit

import kotlin.concurrent.thread

import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.branded.brandedProductApiClient
import tv.vhx.extension.debugLog

class VHXVideoPlayer(context: Context, parentView: FrameLayout) : VimeoVideoPlayer(context, parentView), VimeoVideoPlayerListener, VimeoVideoPlayerAdListener {

    interface VHXVideoPlayerListener {
        fun onStartedLoadingVideo()
        fun onContentStarted()
        fun onContentPaused()
        fun onContentResumed()
        fun onContentFinished()
        fun onAdStarted()
        fun onAdFinished()
        fun onDecryptionError(exception: Exception)
        fun onBufferingStateChanged(isBuffering: Boolean)
        fun onCastStateChanged(isCasting: Boolean)
    }

    /**
     * Set true in onVideoPlayerAdStarted and false in onVideoPlayerAdFinished, each after
     * listeners are notified.
     */
    var isPlayingAds = false
        private set
    var isBuffering = false
        private set
    /**
     * Raised by onLoadingVideo and cleared when playback starts, on any error, or in syncWithCast.
     */
    var isLoadingVideo = false
        private set
    /**
     * A set, so adding the same listener twice registers it once; notification order is not
     * defined.
     */
    private val vhxVideoPlayerListeners = HashSet<VHXVideoPlayerListener>()
    /**
     * Holds whole seconds, not milliseconds: the last second whose play state was sent.
     */
    private var lastTimecode: Long = 0
    /**
     * Id of the last video whose view was counted; a new id re-arms the 90% check.
     */
    private var lastViewCountVideoId: Long = 0

    init {
        // Without these registrations none of the override callbacks below would be called by the
        // base player.
        addVideoPlayerListener(this)
        addVideoPlayerAdListener(this)
        vimeoAnalyticsListener = AnalyticsClient.vimeoAnalyticsListener
    }

    var controls: VimeoPlayerControls?
        get() {
            // Yields null when no control layer is set or the layer is not a VimeoPlayerControls.
            return controlLayer as? VimeoPlayerControls
        }
        set(controlLayer) {
            setControlLayer(controlLayer)
        }

    override fun loadVideo(playbackInfo: PlaybackInfo) {
        super.loadVideo(playbackInfo)
        vhxVideoPlayerListeners.forEach {
            it.onStartedLoadingVideo()
        }
    }

    /**
     * Calls super.loadVideo directly, so onStartedLoadingVideo is not sent. The flag reset and the
     * onContentStarted notice still happen when there is no cast manager or playback info. The
     * notice is posted to the main thread.
     */
    fun syncWithCast() {
        castManager?.let {
            it.getPlaybackInfo()?.let {
                super.loadVideo(it)
            }
        }
        isLoadingVideo = false
        AndroidSchedulers.mainThread().scheduleDirect {
            vhxVideoPlayerListeners.forEach {
                it.onContentStarted()
            }
        }
    }

    fun addListener(listener: VHXVideoPlayerListener) {
        vhxVideoPlayerListeners.add(listener)
    }

    fun removeListener(listener: VHXVideoPlayerListener) {
        vhxVideoPlayerListeners.remove(listener)
    }

    override fun onVideoPlayerAdError(exception: Exception) {
    }

    override fun onVideoPlayerAdClicked() {
    }

    override fun onVideoPlayerAdTapped() {
    }

    override fun onVideoPlayerAdStarted() {
        vhxVideoPlayerListeners.forEach {
            it.onAdStarted()
        }
        isPlayingAds = true
    }

    override fun onVideoPlayerAdFinished() {
        vhxVideoPlayerListeners.forEach {
            it.onAdFinished()
        }
        isPlayingAds = false
    }

    override fun onVideoPlayerAdSkipped() {
        vhxVideoPlayerListeners.forEach {
            it.onAdFinished()
        }
    }

    override fun onLoadingVideo() {
        isLoadingVideo = true
    }

    override fun onVideoLoaded() {
    }

    override fun onTracksLoaded() {
    }

    override fun onFullscreenStateChanged(isFullscreen: Boolean) {
    }

    override fun onVideoPlayerStarted() {
        isLoadingVideo = false
        vhxVideoPlayerListeners.forEach {
            it.onContentStarted()
        }
    }

    override fun onVideoPlayerPaused() {
        vhxVideoPlayerListeners.forEach {
            it.onContentPaused()
        }
    }

    override fun onVideoPlayerResumed() {
        vhxVideoPlayerListeners.forEach {
            it.onContentResumed()
        }
    }

    override fun onVideoPlayerSeeked(newTimecode: Long) {
    }

    override fun onVideoPlayerFinished() {
        vhxVideoPlayerListeners.forEach {
            it.onContentFinished()
        }
    }

    override fun onVideoPlayerError(exception: Exception) {
        isLoadingVideo = false
        // Only errors caused by MediaCodec.CryptoException reach listeners; any other error just
        // clears the loading flag.
        if (exception.cause is MediaCodec.CryptoException) {
            vhxVideoPlayerListeners.forEach {
                it.onDecryptionError(exception)
            }
        }
    }

    override fun onVideoPlayerProgress(currentTimecode: Long) {
        getPlaybackInfo()?.let { playbackInfo ->
            val currentSeconds = TimeUnit.MILLISECONDS.toSeconds(currentTimecode)
            // Example: 20400 ms gives 20 s, and 20 % 10 is 0, so it is sent. A later tick at 20900
            // ms gives 20 again and is skipped. Live streams never send.
            if (!isLive() && currentSeconds != lastTimecode && currentSeconds % 10 == 0L) {
                lastTimecode = currentSeconds
                VimeoOTTApiClient.brandedProductApiClient.video(playbackInfo.videoId).updatePlayState(currentSeconds, videoDuration.seconds).subscribeBy(onError = { debugLog("VHXVideoPlayer", "PlayState update FAILED", it) }) {
                    debugLog("VHXVideoPlayer", "PlayState updated, current: $currentTimecode")
                }
            }
            // The player itself is the lock, the same object on every call.
            synchronized(this) {
                // The millis > 0 guard keeps the division away from an unknown or zero duration.
                // Example: 540000 ms of 600000 ms is 0.9, which counts.
                if (lastViewCountVideoId != playbackInfo.videoId && videoDuration.millis > 0) {
                    val percentage = currentTimecode.toFloat() / videoDuration.millis.toFloat()
                    if (percentage >= 0.9) {
                        // Recorded before the thread starts, so later ticks for the same video do
                        // not count it again.
                        lastViewCountVideoId = playbackInfo.videoId
                        thread {
                            VHXApplication.preferences.increaseVideoViews(playbackInfo.videoId)
                        }
                    }
                }
            }
        }
    }

    override fun onVideoPlayerStartedBuffering() {
        isBuffering = true
        vhxVideoPlayerListeners.forEach {
            it.onBufferingStateChanged(isBuffering)
        }
    }

    override fun onVideoPlayerFinishedBuffering() {
        isBuffering = false
        vhxVideoPlayerListeners.forEach {
            it.onBufferingStateChanged(isBuffering)
        }
    }

    override fun onCastStateChanged(isCasting: Boolean) {
        // When casting ends and the parent view is not shown, the player is torn down before
        // listeners hear of the change.
        if (!isCasting && !parentView.isShown) {
            removeVideoPlayer()
        }
        vhxVideoPlayerListeners.forEach {
            it.onCastStateChanged(isCasting)
        }
    }

    override fun onSubtitleTrackChanged(currentSubtitleTrackIndex: Int) {
    }
}
