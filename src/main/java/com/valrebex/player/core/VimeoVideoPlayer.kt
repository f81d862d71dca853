/*
 * Drives one video at a time through loadVideo, startPlayback and the play, pause and seek calls,
 * and reports each state change to the registered VimeoVideoPlayerListener set. loadVideo resets
 * the per-video flags and resolves the stream URL on an io thread; back on the main thread,
 * prepare creates a MediaPlayer, and onPrepared starts it when startPlayback or play was called
 * earlier. While a cast session is connected, the same calls go to castManager, and its callbacks
 * are turned into the same listener events; session start and end carry the position between this
 * device and the receiver. A main-thread handler runs the progress tick, which drives subtitles,
 * listener progress and the analytics heartbeat, as well as the delayed live retries.
 */
package com.valrebex.player.core

import android.content.Context
import android.graphics.Color
import android.media.MediaCodec
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.valrebex.player.chromecast.CastManager
import com.valrebex.player.chromecast.CastManagerListener
import com.valrebex.player.controls.VimeoPlayerControls
import com.valrebex.player.ott.live.OttLiveStreamPlaybackFailedException
import com.valrebex.player.ott.models.video.Duration
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.TimeUnit

/**
 * Plays one video at a time inside [parentView]: locally through an [android.media.MediaPlayer]
 * drawing on a SurfaceView, or on the receiver of [castManager] while a cast session is connected.
 * Subtitles are read by the player and drawn over the video. Ad playback (VAST) is not part of
 * this player: [isDisplayingAd] is always false and the ad listeners are never called.
 */
open class VimeoVideoPlayer(val context: Context, val parentView: FrameLayout) : CastManagerListener {

    /** A MediaPlayer error; DRM failures carry a [MediaCodec.CryptoException] as their cause. */
    class PlaybackException(val what: Int, val extra: Int, cause: Throwable? = null) :
        Exception("Playback failed (what=$what, extra=$extra)", cause)

    /**
     * Raised when the receiver reports through onVideoLoadingFailed that it could not load the
     * video.
     */
    class CastLoadingException : Exception("The cast receiver failed to load the video")

    /**
     * Wraps a failure to read or parse the selected track; it reaches listeners through
     * onVideoPlayerError, the same way playback errors do.
     */
    class SubtitleLoadingException(cause: Throwable) : Exception("The text track could not be read", cause)

    /**
     * A copy-on-write set lets a listener be added or removed while an event is being sent, and
     * ignores duplicates.
     */
    private val listeners = CopyOnWriteArraySet<VimeoVideoPlayerListener>()
    private val handler = Handler(Looper.getMainLooper())

    private val surfaceView = SurfaceView(context)
    private val subtitleView = TextView(context).apply {
        setTextColor(Color.WHITE)
        setShadowLayer(4f, 0f, 0f, Color.BLACK)
        gravity = Gravity.CENTER
        textSize = 16f
    }

    /**
     * Created in prepare and released in releaseMediaPlayer, so there is at most one per loaded
     * video.
     */
    private var mediaPlayer: MediaPlayer? = null
    private var surfaceHolder: SurfaceHolder? = null
    /**
     * True only between onPrepared and releaseMediaPlayer; the MediaPlayer's position and duration
     * are read only while it holds.
     */
    private var prepared = false
    /**
     * Records a play request made before preparing finished; onPrepared acts on it.
     */
    private var playWhenPrepared = false
    /**
     * Whether the "start" event and onVideoPlayerStarted were already sent for this video; later
     * starts count as resumes.
     */
    private var started = false
    /**
     * Set when the video reaches its end, so that startPlayback replays it from its initial time.
     */
    private var ended = false
    private var shouldLoop = false
    private var streamDisposable: Disposable? = null
    private var subtitleDisposable: Disposable? = null
    private var cues: SubtitleCues? = null
    private var streamUrl: String? = null
    /**
     * The timecode, in milliseconds, of the last heartbeat; reset to 0 on each load.
     */
    private var lastHeartbeat = 0L
    /**
     * Counts live reloads; reset on the first successful start of a video.
     */
    private var liveRetries = 0

    /**
     * Renames the JVM getter so that it does not clash with getPlaybackInfo() below. The setter is
     * private, so only loadVideo replaces the video.
     */
    @get:JvmName("playbackInfoProperty")
    var playbackInfo: PlaybackInfo? = null
        private set

    fun getPlaybackInfo(): PlaybackInfo? = playbackInfo

    val textTracks: List<TextTrack>
        get() = playbackInfo?.textTracks.orEmpty()

    /** The id of the shown text track; null shows none. */
    var selectedTextTrackId: String? = null
        set(value) {
            field = value
            // A new selection takes effect at once, including on the cast receiver.
            applyTextTrack()
        }

    var vimeoAnalyticsListener: VimeoAnalyticsListener? = null

    /**
     * Forwards changes from whichever FullscreenBehavior is currently set.
     */
    private val fullscreenListener = object : FullscreenBehavior.OnFullscreenStateChangedListener {
        override fun onChange(isFullscreen: Boolean) {
            listeners.forEach { it.onFullscreenStateChanged(isFullscreen) }
        }
    }

    var fullscreenBehavior: FullscreenBehavior = FullscreenBehavior().also {
        it.addOnFullscreenStateChangedListener(fullscreenListener)
    }
        set(value) {
            // Unregisters from the old behavior so that it no longer reports to this player's
            // listeners.
            field.removeOnFullscreenStateChangedListener(fullscreenListener)
            field = value
            value.addOnFullscreenStateChangedListener(fullscreenListener)
        }

    /** The cast manager the player sends the video to while a session is connected. */
    var castManager: CastManager? = null
        set(value) {
            // Moves this player's registration from the old manager to the new one; null ends
            // forwarding.
            field?.removeCastManagerListener(this)
            field = value
            value?.addCastManagerListener(this)
        }

    private var controlLayerValue: VimeoPlayerControls? = null

    val controlLayer: VimeoPlayerControls?
        get() = controlLayerValue

    val isPlaying: Boolean
        get() = if (isCasting()) castManager?.isPlayingCache() == true else prepared && runCatching { mediaPlayer?.isPlaying }.getOrNull() == true

    /** The playback position in milliseconds. */
    val currentTimecode: Long
        get() = when {
            // Negative positions from the manager read as 0. Before preparing finishes, the value
            // is the time the video will start at.
            isCasting() -> castManager?.getCurrentPosition()?.takeIf { it >= 0 } ?: 0L
            prepared -> runCatching { mediaPlayer?.currentPosition?.toLong() }.getOrNull() ?: 0L
            else -> playbackInfo?.initialTime ?: 0L
        }

    val videoDuration: Duration
        get() = when {
            isCasting() -> castManager?.getVideoDuration() ?: Duration.UNKNOWN
            // The MediaPlayer reports -1 while the duration is unknown, as for a live stream; the
            // PlaybackInfo's duration is used then.
            prepared && (mediaPlayer?.duration ?: 0) > 0 -> Duration.fromMillis(mediaPlayer!!.duration.toLong())
            else -> playbackInfo?.videoDuration ?: Duration.UNKNOWN
        }

    /**
     * Reschedules itself every 500 ms while playing and stops on the first tick that finds
     * playback stopped. startLocal removes any pending tick before posting, so only one chain runs
     * at a time.
     */
    private val progressTick = object : Runnable {
        override fun run() {
            if (!isPlaying) return
            onProgress(currentTimecode)
            handler.postDelayed(this, PROGRESS_INTERVAL)
        }
    }

    init {
        surfaceView.holder.addCallback(object : SurfaceHolder.Callback {
            // The surface and the MediaPlayer can come into being in either order; this path
            // attaches a player that already exists, and prepare attaches a surface that already
            // exists.
            override fun surfaceCreated(holder: SurfaceHolder) {
                surfaceHolder = holder
                runCatching { mediaPlayer?.setDisplay(holder) }
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                // The dead surface is detached from the player.
                surfaceHolder = null
                runCatching { mediaPlayer?.setDisplay(null) }
            }
        })
        // Indexes 0 and 1 keep the video under the subtitles and both under any control layer
        // added later.
        parentView.addView(surfaceView, 0, FrameLayout.LayoutParams(MATCH, MATCH, Gravity.CENTER))
        parentView.addView(subtitleView, 1, FrameLayout.LayoutParams(MATCH, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
    }

    fun addVideoPlayerListener(listener: VimeoVideoPlayerListener) {
        listeners.add(listener)
    }

    fun removeVideoPlayerListener(listener: VimeoVideoPlayerListener) {
        listeners.remove(listener)
    }

    /**
     * Ad listeners are accepted and dropped, since no ad events are ever sent.
     */
    fun addVideoPlayerAdListener(listener: VimeoVideoPlayerAdListener) = Unit

    fun removeVideoPlayerAdListener(listener: VimeoVideoPlayerAdListener) = Unit

    /** Shows [layer] over the video and lets it follow the player; the previous layer goes. */
    fun setControlLayer(layer: VimeoPlayerControls?) {
        controlLayerValue?.let {
            // The old layer stops getting events, and its view leaves parentView.
            removeVideoPlayerListener(it)
            parentView.removeView(it.view)
        }
        controlLayerValue = layer
        layer?.let {
            (it.view.parent as? ViewGroup)?.removeView(it.view)
            parentView.addView(it.view, FrameLayout.LayoutParams(MATCH, MATCH))
            addVideoPlayerListener(it)
        }
    }

    fun isDisplayingAd(): Boolean = false

    fun isCasting(): Boolean = castManager?.isConnected() == true

    fun isLive(): Boolean = playbackInfo?.isLive == true

    fun isFullscreen(): Boolean = fullscreenBehavior.isFullscreen()

    fun enterFullscreen() = fullscreenBehavior.enterFullscreen()

    fun exitFullscreen() = fullscreenBehavior.exitFullscreen()

    fun toggleFullscreen() = fullscreenBehavior.toggleFullscreen()

    fun toggleControls() {
        controlLayerValue?.toggle()
    }

    /** Loops the video at its end, here and on the cast receiver. */
    fun setShouldLoop(shouldLoop: Boolean) {
        this.shouldLoop = shouldLoop
        // castVideo also sends this flag each time it loads a new video on the receiver.
        if (isCasting()) castManager?.setShouldLoop(shouldLoop)
    }

    /**
     * Prepares [playbackInfo] for playback; [startPlayback] plays it. While casting, the video is
     * only recorded here and [startPlayback] sends it to the receiver.
     */
    open fun loadVideo(playbackInfo: PlaybackInfo) {
        // releaseMediaPlayer also disposes a URL request still in flight, so its late result
        // cannot prepare the old video.
        releaseMediaPlayer()
        // A pending live retry is dropped too.
        handler.removeCallbacksAndMessages(null)
        this.playbackInfo = playbackInfo
        started = false
        ended = false
        playWhenPrepared = false
        lastHeartbeat = 0L
        // Listeners reset before applyTextTrack reports the track index for the new video.
        listeners.forEach { it.onLoadingVideo() }
        // Applies the current track id to the new video's tracks.
        applyTextTrack()
        // While casting nothing is prepared locally, so listeners hear at once that the video is
        // loaded.
        if (isCasting()) {
            listeners.forEach { it.onVideoLoaded() }
            listeners.forEach { it.onTracksLoaded() }
            return
        }
        // Ended by onPrepared's onVideoPlayerFinishedBuffering.
        listeners.forEach { it.onVideoPlayerStartedBuffering() }
        // The URL is resolved on an io thread, and prepare runs on the main thread; a failure goes
        // to onError.
        streamDisposable = playbackInfo.streamProvider.getStreamUrl()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ url -> prepare(url, playbackInfo) }, { onError(it) })
    }

    /** Plays the loaded video from its initial time, or from there again after it ended. */
    fun startPlayback() {
        // Does nothing before loadVideo.
        val info = playbackInfo ?: return
        if (isCasting()) {
            castVideo(info)
            return
        }
        // When preparing is not done yet, onPrepared starts the video.
        playWhenPrepared = true
        if (prepared) {
            // A replay after the end counts as a new start.
            if (ended) {
                started = false
                lastHeartbeat = 0L
                // For example, with initialTime 30000 an ended video restarts at 30 s, and because
                // started is false the "start" event and onVideoPlayerStarted are sent again.
                seekTo(info.initialTime)
            }
            startLocal()
        }
    }

    fun play() {
        when {
            isCasting() -> {
                // While casting, the resume is reported at once, without waiting for the receiver.
                castManager?.play()
                listeners.forEach { it.onVideoPlayerResumed() }
            }
            prepared -> startLocal()
            else -> playWhenPrepared = true
        }
    }

    fun pause() {
        // Cleared even when nothing plays, so a pending play-on-prepare is cancelled.
        playWhenPrepared = false
        if (isCasting()) {
            castManager?.pause()
        } else if (isPlaying) {
            mediaPlayer?.pause()
            handler.removeCallbacks(progressTick)
        } else {
            // Nothing was playing: no "pause" event is sent and no listener is told.
            return
        }
        track("pause")
        listeners.forEach { it.onVideoPlayerPaused() }
    }

    /** Moves playback to [timecode] milliseconds. */
    fun seekTo(timecode: Long) {
        if (isCasting()) {
            // While casting, the seek is reported at once; locally, the seek-complete listener
            // reports it.
            castManager?.seekTo(timecode)
            listeners.forEach { it.onVideoPlayerSeeked(timecode) }
        } else if (prepared) {
            mediaPlayer?.seekTo(timecode.toInt())
        } else {
            // Before preparing, the time is stored as initialTime; onPrepared seeks there, unless
            // the video is live.
            playbackInfo?.initialTime = timecode
        }
    }

    /** Releases the media player and takes the player's views out of [parentView]. */
    fun removeVideoPlayer() {
        releaseMediaPlayer()
        handler.removeCallbacksAndMessages(null)
        subtitleDisposable?.dispose()
        setControlLayer(null)
        // The castManager setter unregisters this player from the manager.
        castManager = null
        // Stops this player from reporting fullscreen changes; the behavior object itself stays
        // set.
        fullscreenBehavior.removeOnFullscreenStateChangedListener(fullscreenListener)
        parentView.removeView(surfaceView)
        parentView.removeView(subtitleView)
    }

    private fun prepare(url: String, info: PlaybackInfo) {
        streamUrl = url
        val player = MediaPlayer()
        mediaPlayer = player
        player.setOnPreparedListener { onPrepared(info) }
        // Completion is handled by onCompletion: either a loop or the end of the video.
        player.setOnCompletionListener { onCompletion() }
        player.setOnSeekCompleteListener {
            // The position is read when the seek has finished, not when it was asked for.
            val position = currentTimecode
            track("seek")
            listeners.forEach { it.onVideoPlayerSeeked(position) }
        }
        player.setOnInfoListener { _, what, _ ->
            when (what) {
                MediaPlayer.MEDIA_INFO_BUFFERING_START -> listeners.forEach { it.onVideoPlayerStartedBuffering() }
                MediaPlayer.MEDIA_INFO_BUFFERING_END -> listeners.forEach { it.onVideoPlayerFinishedBuffering() }
            }
            // Returning false lets the MediaPlayer handle the info as well.
            false
        }
        // Returning true marks the error as handled, so the MediaPlayer does not also call the
        // completion listener.
        player.setOnErrorListener { _, what, extra ->
            // Extras in the DRM range (-2000 and below, down to -2999) are decryption failures.
            val cause = if (extra in -2999..-2000) MediaCodec.CryptoException(extra, "DRM error $extra") else null
            onError(PlaybackException(what, extra, cause))
            true
        }
        try {
            // Attaches the surface when it already exists; otherwise surfaceCreated attaches it
            // later.
            surfaceHolder?.let { player.setDisplay(it) }
            // A throw here reaches onError as a plain exception, not a PlaybackException, so it
            // never starts a live retry.
            player.setDataSource(url)
            player.prepareAsync()
        } catch (e: Exception) {
            onError(e)
        }
    }

    private fun onPrepared(info: PlaybackInfo) {
        prepared = true
        // Seeking here makes the seek-complete listener send a "seek" event before playback
        // starts. A live stream starts at its own point, not at the saved time.
        if (info.initialTime > 0 && !info.isLive) mediaPlayer?.seekTo(info.initialTime.toInt())
        listeners.forEach { it.onVideoPlayerFinishedBuffering() }
        listeners.forEach { it.onVideoLoaded() }
        listeners.forEach { it.onTracksLoaded() }
        // Starts the video when startPlayback or play asked for it before it was prepared.
        if (playWhenPrepared) startLocal()
    }

    private fun startLocal() {
        val player = mediaPlayer ?: return
        // Guards against starting twice, which would also send a second "start" or "play" event.
        if (isPlaying) return
        player.start()
        ended = false
        // Restarts the tick chain so that exactly one runs.
        handler.removeCallbacks(progressTick)
        handler.post(progressTick)
        // The first start of a video sends "start" and onVideoPlayerStarted; any later start sends
        // "play" and onVideoPlayerResumed.
        if (!started) {
            started = true
            liveRetries = 0
            track("start")
            listeners.forEach { it.onVideoPlayerStarted() }
        } else {
            track("play")
            listeners.forEach { it.onVideoPlayerResumed() }
        }
    }

    private fun onCompletion() {
        if (shouldLoop) {
            // Looping restarts at 0 without an "ended" event or onVideoPlayerFinished.
            mediaPlayer?.seekTo(0)
            mediaPlayer?.start()
            return
        }
        handler.removeCallbacks(progressTick)
        // Makes the next startPlayback replay from the initial time.
        ended = true
        track("ended")
        listeners.forEach { it.onVideoPlayerFinished() }
    }

    private fun onError(error: Throwable) {
        handler.removeCallbacks(progressTick)
        // A Throwable that is not an Exception is wrapped so that listeners always get an
        // Exception.
        var exception = error as? Exception ?: Exception(error)
        val info = playbackInfo
        // A live stream is loaded again a few times before its failure counts.
        if (info != null && info.isLive && exception is PlaybackException) {
            // Up to 3 reloads, 2 s apart, each followed by startPlayback; the fourth failure
            // before a successful start is wrapped in OttLiveStreamPlaybackFailedException.
            if (liveRetries < LIVE_RETRIES) {
                liveRetries++
                handler.postDelayed({
                    loadVideo(info)
                    startPlayback()
                }, LIVE_RETRY_DELAY)
            } else {
                exception = OttLiveStreamPlaybackFailedException(exception)
            }
        }
        // Every error reaches listeners, including the ones followed by a retry.
        listeners.forEach { it.onVideoPlayerError(exception) }
    }

    private fun onProgress(timecode: Long) {
        // Each tick replaces the subtitle text with the cues at this time; when none apply, the
        // text is cleared.
        cues?.let { subtitleView.text = it.textAt(timecode) }
        listeners.forEach { it.onVideoPlayerProgress(timecode) }
        // Starting from 0, a heartbeat fires at the first tick at or after 10000 ms, then 10 s
        // after the last one. After seeking back from 20000 to 5000, the next heartbeat waits
        // until 30000.
        if (timecode - lastHeartbeat >= HEARTBEAT_INTERVAL) {
            lastHeartbeat = timecode
            track("heartbeat")
        }
    }

    private fun releaseMediaPlayer() {
        handler.removeCallbacks(progressTick)
        streamDisposable?.dispose()
        // release() is wrapped in runCatching, so a failing release does not stop the reset below.
        mediaPlayer?.let { runCatching { it.release() } }
        mediaPlayer = null
        prepared = false
        streamUrl = null
    }

    /** Loads the selected track's cues, or sends the choice to the receiver while casting. */
    private fun applyTextTrack() {
        // Drops a track load still in flight and the old cues before loading new ones.
        subtitleDisposable?.dispose()
        cues = null
        subtitleView.text = ""
        // -1 when no track is selected or the id matches none; listeners get -1 in that case.
        val index = textTracks.indexOfFirst { it.id == selectedTextTrackId }
        listeners.forEach { it.onSubtitleTrackChanged(index) }
        // While casting, the receiver shows the subtitles, so nothing is loaded here.
        if (isCasting()) {
            castManager?.setSelectedTextTrackId(selectedTextTrackId)
            return
        }
        val track = textTracks.getOrNull(index) ?: return
        // The file is read on an io thread. A failure becomes a SubtitleLoadingException, which
        // onError never retries, since it is not a PlaybackException.
        subtitleDisposable = Single.fromCallable { SubtitleCues.load(track) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ cues = it }, { onError(SubtitleLoadingException(it)) })
    }

    /** Sends [info] to the cast receiver, unless the receiver already plays that video. */
    private fun castVideo(info: PlaybackInfo) {
        val manager = castManager ?: return
        // The receiver now plays the video, so the local player is let go.
        releaseMediaPlayer()
        // The receiver already has this videoId: it resumes instead of reloading, and Started is
        // sent only once per video.
        if (manager.getPlaybackInfo()?.videoId == info.videoId) {
            manager.play()
            if (!started) {
                started = true
                listeners.forEach { it.onVideoPlayerStarted() }
            }
        } else {
            // The receiver gets the selected track's label, not its id.
            manager.loadVideo(info, textTracks.firstOrNull { it.id == selectedTextTrackId }?.label)
            manager.setShouldLoop(shouldLoop)
            // The buffering state lasts until onVideoLoadingSuccess or a failure callback.
            listeners.forEach { it.onVideoPlayerStartedBuffering() }
        }
    }

    private fun track(event: String) {
        // No event is sent without a loaded video and an analytics listener. Times are whole
        // seconds; for example, a currentTimecode of 95500 is sent as 95.
        val info = playbackInfo ?: return
        val listener = vimeoAnalyticsListener ?: return
        listener.onEventDeliverySuccess(
            mapOf(
                "type" to "video",
                "event" to event,
                "time" to TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()),
                "videoId" to info.videoId,
                "timecode" to TimeUnit.MILLISECONDS.toSeconds(currentTimecode),
                "duration" to videoDuration.seconds,
                "seconds" to TimeUnit.MILLISECONDS.toSeconds(lastHeartbeat),
                "currentSrc" to (streamUrl ?: ""),
                "currentSubtitle" to (selectedTextTrackId ?: ""),
                "isFullscreen" to if (isFullscreen()) 1 else 0,
                "isLive" to if (info.isLive) 1 else 0,
                "isChromecast" to if (isCasting()) 1 else 0
            )
        )
    }

    // Cast session and receiver events

    override fun onSessionStarted() {
        val info = playbackInfo
        if (info != null) {
            // Local playback moves to the receiver at the position reached here.
            info.initialTime = currentTimecode
            castVideo(info)
        }
        listeners.forEach { it.onCastStateChanged(true) }
    }

    override fun onSessionEnded() {
        val info = playbackInfo
        // Read from the manager before anything reloads; -1 without a manager, and only a positive
        // position replaces initialTime.
        val position = castManager?.getCurrentPosition() ?: -1L
        listeners.forEach { it.onCastStateChanged(false) }
        // Back on this device, the video is prepared where the receiver left it, paused.
        if (info != null && controlLayerValue != null) {
            if (position > 0) info.initialTime = position
            loadVideo(info)
        }
    }

    override fun onVideoLoadingSuccess() {
        listeners.forEach { it.onVideoPlayerFinishedBuffering() }
        if (!started) {
            started = true
            listeners.forEach { it.onVideoPlayerStarted() }
        }
        // Sends the track selection to the receiver again now that it has the video.
        applyTextTrack()
    }

    override fun onVideoLoadingFailed() = onError(CastLoadingException())

    override fun onVideoProgressUpdated(position: Long) {
        // Ignored when not casting, so late receiver updates after a session ends do not move
        // local progress.
        if (isCasting()) listeners.forEach { it.onVideoPlayerProgress(position) }
    }

    override fun onVideoPlaybackFinished() {
        // Makes the next startPlayback count as a new start, as after a local end; unlike
        // onCompletion, no "ended" analytics event is sent.
        ended = true
        listeners.forEach { it.onVideoPlayerFinished() }
    }

    override fun onVideoStartedBuffering() = listeners.forEach { it.onVideoPlayerStartedBuffering() }

    override fun onVideoFinishedBuffering() = listeners.forEach { it.onVideoPlayerFinishedBuffering() }

    companion object {
        private const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
        /**
         * In milliseconds, like the other intervals and the retry delay below.
         */
        private const val PROGRESS_INTERVAL = 500L
        private const val HEARTBEAT_INTERVAL = 10_000L
        private const val LIVE_RETRIES = 3
        private const val LIVE_RETRY_DELAY = 2000L
    }
}
