/*
 * Bridges Leanback's playback glue and the player core. Glue calls such as play, pause, seek, next
 * and previous go to the player or to the callback. The player's listener and ad-listener events
 * come back as PlayerAdapter.Callback notifications, plus the extra events of the nested Callback.
 * startPlayback first fetches the video's text tracks on an IO thread, then builds the
 * PlaybackInfo on the main thread and loads and starts it. startPlayback, stopPlayback and release
 * each dispose that pending fetch. The adapter registers itself as a listener on construction and
 * unregisters only in release.
 */
package tv.vhx.tv.player

import androidx.leanback.media.PlayerAdapter
import com.valrebex.player.core.PlaybackInfo
import com.valrebex.player.core.TextTrack
import com.valrebex.player.core.VimeoVideoPlayer
import com.valrebex.player.core.VimeoVideoPlayerAdListener
import com.valrebex.player.core.VimeoVideoPlayerListener
import com.valrebex.player.ott.models.video.LiveStatus
import com.valrebex.player.ott.models.video.OttStreamProvider
import com.valrebex.player.ott.models.video.OttVideoInfo
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import tv.vhx.VHXApplication
import tv.vhx.util.download.manager.productApiClient

/**
 * Leanback's player adapter over the app's player core: plays an [OttVideoInfo] with its text
 * tracks from where the user left it, and reports the player's events, ads and text tracks to
 * the glue through [Callback].
 */
class TvPlayerAdapter(
    private val player: VimeoVideoPlayer,
    val infoProvider: InfoProvider
) : PlayerAdapter(), VimeoVideoPlayerListener, VimeoVideoPlayerAdListener {

    /** Whether there is a video to go back or on to. */
    interface InfoProvider {
        fun hasPreviousMedia(): Boolean
        fun hasNextMedia(): Boolean
    }

    /**
     * Adds app events to Leanback's callback, each a no-op by default. The glue receives them only
     * if the callback it sets is this subclass.
     */
    abstract class Callback : PlayerAdapter.Callback() {
        open fun onAdStarted(playerAdapter: TvPlayerAdapter) = Unit
        open fun onAdFinished(playerAdapter: TvPlayerAdapter) = Unit
        open fun onSubtitlesAvailable(playerAdapter: TvPlayerAdapter) = Unit
        open fun onShouldShowLiveNotStartedMessage(playerAdapter: TvPlayerAdapter, show: Boolean) = Unit
        open fun onGoToPreviousMediaPressed(playerAdapter: TvPlayerAdapter) = Unit
        open fun onGoToNextMediaPressed(playerAdapter: TvPlayerAdapter) = Unit
        open fun onError(exception: Exception) = Unit
    }

    /**
     * Cleared by onLoadingVideo and set by onVideoLoaded, so isPrepared is true only once the
     * current video has loaded.
     */
    private var prepared = false
    /**
     * Set when an ad starts and cleared when it finishes, is skipped or fails.
     */
    private var adPlaying = false
    /**
     * The text track fetch of the latest startPlayback. It is disposed before a new start so that
     * an earlier, slower response cannot load its video over the newer one.
     */
    private var request: Disposable? = null

    /**
     * Null when the glue's callback is a plain PlayerAdapter.Callback; the extra events are then
     * dropped.
     */
    private val tvCallback: Callback? get() = callback as? Callback

    val playbackInfo: PlaybackInfo? get() = player.playbackInfo

    val textTracks: List<TextTrack>? get() = player.textTracks

    var selectedTextTrackId: String?
        get() = player.selectedTextTrackId
        set(value) {
            player.selectedTextTrackId = value
        }

    init {
        player.addVideoPlayerListener(this)
        player.addVideoPlayerAdListener(this)
    }

    /**
     * Counts an ad as showing if either the ad events or the player itself report one.
     */
    fun isDisplayingAd(): Boolean = adPlaying || player.isDisplayingAd()

    /**
     * Plays [ottVideoInfo] from its play state (from the start once completed); [block] may change
     * the playback info before it is loaded. A live event that has not started is not played.
     */
    fun startPlayback(ottVideoInfo: OttVideoInfo, block: (PlaybackInfo.Builder.() -> Unit)?) {
        request?.dispose()
        val video = ottVideoInfo.video
        // A live video whose status is PENDING shows the message and loads nothing. Every other
        // video calls the callback with false, so an earlier message is hidden.
        val notStarted = video.isLiveVideo && video.liveStatus == LiveStatus.PENDING
        tvCallback?.onShouldShowLiveNotStartedMessage(this, notStarted)
        if (notStarted) return
        // If the track request fails, it yields an empty list, so the video still plays without
        // subtitles.
        request = productApiClient.video(ottVideoInfo.id).apiTextTracks()
            .onErrorReturnItem(emptyList())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { tracks ->
                val playState = ottVideoInfo.playState
                // The start time comes from the play state in seconds. For example, a timecode of
                // 95 that is not completed starts at 95_000 ms, while a completed play state or
                // none starts at 0.
                val builder = PlaybackInfo.Builder(OttStreamProvider(ottVideoInfo.id), null)
                    .setVideoId(ottVideoInfo.id)
                    .setSubtitles(tracks)
                    .setVideoTitle(video.title.orEmpty())
                    .setVideoDescription(video.shortDescription ?: video.description.orEmpty())
                    .setVideoDuration(video.duration)
                    .setIsLive(video.isLiveVideo)
                    .setInitialTime(if (playState != null && !playState.completed) TimeUnit.SECONDS.toMillis(playState.timecode) else 0L)
                // Runs after the defaults are set, so the block can override any of them.
                block?.invoke(builder)
                player.setShouldLoop(VHXApplication.preferences.loopVideos)
                player.loadVideo(builder.build())
                player.startPlayback()
            }
    }

    /**
     * Cancelling the fetch keeps a video whose tracks are still loading from starting after the
     * stop.
     */
    fun stopPlayback() {
        request?.dispose()
        player.pause()
    }

    /** Releases the player; the adapter is not used afterwards. */
    fun release() {
        request?.dispose()
        // The listeners are removed before the player itself.
        player.removeVideoPlayerListener(this)
        player.removeVideoPlayerAdListener(this)
        player.removeVideoPlayer()
    }

    //region PlayerAdapter

    override fun play() = player.play()

    override fun pause() = player.pause()

    override fun isPlaying(): Boolean = player.isPlaying

    override fun isPrepared(): Boolean = prepared

    override fun getDuration(): Long = player.videoDuration.millis

    override fun getCurrentPosition(): Long = player.currentTimecode

    override fun getBufferedPosition(): Long = player.currentTimecode

    /**
     * Negative targets are clamped to 0. The glue is told of the new position right away rather
     * than waiting for onVideoPlayerSeeked.
     */
    override fun seekTo(positionInMs: Long) {
        player.seekTo(positionInMs.coerceAtLeast(0L))
        callback?.onCurrentPositionChanged(this)
    }

    /**
     * For example, at 4_000 ms this seeks to -6_000, which seekTo clamps to 0.
     */
    override fun rewind() = seekTo(currentPosition - SKIP_MS)

    /**
     * Capped at the duration: at 595_000 ms in a 600_000 ms video, this lands on 600_000.
     */
    override fun fastForward() = seekTo(minOf(currentPosition + SKIP_MS, duration))

    /**
     * The adapter does not switch media itself; the callback decides what comes next.
     */
    override fun next() {
        tvCallback?.onGoToNextMediaPressed(this)
    }

    override fun previous() {
        tvCallback?.onGoToPreviousMediaPressed(this)
    }

    //endregion

    //region VimeoVideoPlayerListener

    override fun onLoadingVideo() {
        prepared = false
        callback?.onPreparedStateChanged(this)
        callback?.onMetadataChanged(this)
    }

    /**
     * Loading is when the duration becomes known, so the glue is told to read it again here.
     */
    override fun onVideoLoaded() {
        prepared = true
        callback?.onPreparedStateChanged(this)
        callback?.onDurationChanged(this)
        callback?.onMetadataChanged(this)
    }

    override fun onTracksLoaded() {
        tvCallback?.onSubtitlesAvailable(this)
    }

    override fun onFullscreenStateChanged(isFullscreen: Boolean) = Unit

    override fun onVideoPlayerStarted() {
        callback?.onPlayStateChanged(this)
    }

    override fun onVideoPlayerPaused() {
        callback?.onPlayStateChanged(this)
    }

    override fun onVideoPlayerResumed() {
        callback?.onPlayStateChanged(this)
    }

    override fun onVideoPlayerSeeked(newTimecode: Long) {
        callback?.onCurrentPositionChanged(this)
    }

    /**
     * The play state changes first, so the controls show paused before completion is handled.
     */
    override fun onVideoPlayerFinished() {
        callback?.onPlayStateChanged(this)
        callback?.onPlayCompleted(this)
    }

    override fun onVideoPlayerError(exception: Exception) {
        tvCallback?.onError(exception)
    }

    /**
     * Each progress tick updates both positions, since the buffered position also follows the
     * current timecode.
     */
    override fun onVideoPlayerProgress(currentTimecode: Long) {
        callback?.onCurrentPositionChanged(this)
        callback?.onBufferedPositionChanged(this)
    }

    override fun onVideoPlayerStartedBuffering() {
        callback?.onBufferingStateChanged(this, true)
    }

    override fun onVideoPlayerFinishedBuffering() {
        callback?.onBufferingStateChanged(this, false)
    }

    override fun onCastStateChanged(isCasting: Boolean) = Unit

    override fun onSubtitleTrackChanged(currentSubtitleTrackIndex: Int) = Unit

    //endregion

    //region VimeoVideoPlayerAdListener

    override fun onVideoPlayerAdError(exception: Exception) = onVideoPlayerAdFinished()

    override fun onVideoPlayerAdClicked() = Unit

    override fun onVideoPlayerAdTapped() = Unit

    override fun onVideoPlayerAdStarted() {
        adPlaying = true
        tvCallback?.onAdStarted(this)
    }

    override fun onVideoPlayerAdFinished() {
        adPlaying = false
        tvCallback?.onAdFinished(this)
    }

    override fun onVideoPlayerAdSkipped() = onVideoPlayerAdFinished()

    //endregion

    companion object {
        // Ten seconds per rewind or fast-forward press.
        private const val SKIP_MS = 10_000L
    }
}
