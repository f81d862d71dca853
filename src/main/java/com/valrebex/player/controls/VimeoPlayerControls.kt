/*
 * Turns the player's events into the state of the on-screen controls, and the user's taps into
 * player calls or listener callbacks. Every state change ends in updateButtons, which recomputes
 * each button's visibility and label from the profile, the config, the previous and next flags and
 * the player's current state, so these can be set in any order. While the video plays, a delayed
 * runnable on the main handler hides the overlay. Progress events move the seek bar, the time text
 * and the continuous-play card. The card's flags are cleared on each onLoadingVideo, so its
 * countdown runs at most once per video.
 */
package com.valrebex.player.controls

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import com.valrebex.player.core.VimeoVideoPlayer
import com.valrebex.player.core.VimeoVideoPlayerAdListener
import com.valrebex.player.core.VimeoVideoPlayerListener
import java.util.Locale
import java.util.concurrent.TimeUnit
import tv.vhx.R

/**
 * The on-screen controls of a [VimeoVideoPlayer]: play / pause, previous and next video,
 * subtitles, fullscreen, the continuous-play card before the end and the time and seek bar.
 * They follow the player's events and tell their [VimeoPlayerControlsListener] what the user did.
 */
class VimeoPlayerControls(private val player: VimeoVideoPlayer, context: Context) :
    VimeoVideoPlayerListener, VimeoVideoPlayerAdListener {

    /**
     * Callbacks to the host, each made from a click handler or from one of the player events
     * below.
     */
    interface VimeoPlayerControlsListener {
        /**
         * Called once per video, when the countdown first starts, so the host can fill the card's
         * title, thumbnail and remaining-time listener before it is shown.
         */
        fun setupContinuousPopupForNextMedia(continuousPopupView: ContinuousPopupView)
        fun onSubtitlesAvailable()
        fun onSubtitlesButtonPressed()
        /** [playNext] is true when continuous play was on and the next video should start. */
        fun onVideoEnded(hasEnded: Boolean, playNext: Boolean)
        fun onFullscreen(fullscreen: Boolean)
        fun goToNextMedia()
        fun goToPreviousMedia()
        /**
         * True is sent on every show(), even when the overlay was already visible; false is sent
         * only when hide() really removes a visible overlay.
         */
        fun onControlsVisibilityChanged(isShowing: Boolean)
        fun onError(ex: Exception)
    }

    /**
     * Inflated without a parent; the player's setControlLayer adds it over the video.
     */
    val view: View = LayoutInflater.from(context).inflate(R.layout.vimeo_player_controls, null)

    private val overlay: View = view.findViewById(R.id.controls_overlay)
    private val playPauseButton: Button = view.findViewById(R.id.controls_play_pause_button)
    private val previousButton: Button = view.findViewById(R.id.controls_previous_button)
    private val nextButton: Button = view.findViewById(R.id.controls_next_button)
    private val timeText: TextView = view.findViewById(R.id.controls_time_text)
    private val subtitlesButton: Button = view.findViewById(R.id.controls_subtitles_button)
    private val autoplayButton: Button = view.findViewById(R.id.controls_autoplay_button)
    private val fullscreenButton: Button = view.findViewById(R.id.controls_fullscreen_button)
    private val liveMessage: TextView = view.findViewById(R.id.controls_live_message)
    private val continuousPopup: ContinuousPopupView = view.findViewById(R.id.controls_continuous_popup)

    /**
     * Runs autoHide; removing autoHide from this handler cancels a pending hide.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val autoHide = Runnable { hide() }

    private var listener: VimeoPlayerControlsListener? = null
    /**
     * Until setConfig is called there is no autoplay button and no seek bar.
     */
    private var currentConfig = VimeoPlayerControlsConfig()
    private var bufferingSpinner: ProgressBar? = null
    private var hasPreviousMedia = false
    private var hasNextMedia = false
    /**
     * False after hideAllControls; show() then does nothing until showAllControls.
     */
    private var enabled = true
    /**
     * The user's continuous-play toggle. It starts on and is not reset by onLoadingVideo, so it
     * carries over to the next video.
     */
    private var autoplayOn = true
    /**
     * These three are per-video countdown state, reset in onLoadingVideo. -1 makes sure the first
     * countdown value always reaches the card.
     */
    private var popupShown = false
    private var popupCancelled = false
    private var lastRemainingSeconds = -1
    /**
     * True while a finger is on the seek bar: progress events then leave the bar and the time
     * alone, and auto-hide is held off.
     */
    private var userSeeking = false

    val config: VimeoPlayerControlsConfig
        get() = currentConfig

    var profile: VimeoPlayerControlProfile = VimeoPlayerControlProfile.DEFAULT
        set(value) {
            field = value
            // A profile change takes effect at once on button visibility.
            updateButtons()
        }

    init {
        overlay.setOnClickListener { hide() }
        playPauseButton.setOnClickListener {
            // Decided from the player's state at the time of the tap, not from the button's label.
            if (player.isPlaying) player.pause() else player.play()
        }
        previousButton.setOnClickListener { listener?.goToPreviousMedia() }
        nextButton.setOnClickListener { listener?.goToNextMedia() }
        subtitlesButton.setOnClickListener { listener?.onSubtitlesButtonPressed() }
        autoplayButton.setOnClickListener {
            // Only the local flag changes. A card already on screen stays visible, but its
            // countdown stops updating and playNext at the end becomes false.
            autoplayOn = !autoplayOn
            updateButtons()
        }
        fullscreenButton.setOnClickListener { player.toggleFullscreen() }
        continuousPopup.setOnClickListener {
            // Tapping the card skips the rest of the countdown and asks for the next video at
            // once.
            hidePopup()
            listener?.goToNextMedia()
        }
        continuousPopup.cancelButton.setOnClickListener {
            // Keeps the card from coming back for the rest of this video and makes playNext false
            // when it ends.
            popupCancelled = true
            hidePopup()
        }
        updateButtons()
    }

    fun setControlsListener(listener: VimeoPlayerControlsListener?) {
        this.listener = listener
    }

    fun setConfig(config: VimeoPlayerControlsConfig) {
        currentConfig = config
        // Only the new config's seek bar gets this listener.
        config.seekBarLayout?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Dragging only updates the time text; the player seeks once the finger lifts.
                if (fromUser) showTime(progress.toLong())
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                userSeeking = true
                handler.removeCallbacks(autoHide)
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                userSeeking = false
                // Progress is in milliseconds, because onVideoPlayerProgress sets max to the
                // duration in milliseconds.
                player.seekTo(seekBar.progress.toLong())
                scheduleHide()
            }
        })
        updateButtons()
    }

    fun setHasPreviousMedia(hasPreviousMedia: Boolean) {
        this.hasPreviousMedia = hasPreviousMedia
        updateButtons()
    }

    fun setHasNextMedia(hasNextMedia: Boolean) {
        this.hasNextMedia = hasNextMedia
        updateButtons()
    }

    /** Shows [message] in place of the playback controls, for a live event that is not on air. */
    fun showLiveMessage(message: String) {
        liveMessage.text = message
        liveMessage.visibility = View.VISIBLE
        // The overlay is removed directly, and while this message is visible show() returns early,
        // so the controls stay hidden until onLoadingVideo hides the message.
        overlay.visibility = View.GONE
        bufferingSpinner?.visibility = View.INVISIBLE
    }

    fun setCustomBufferingSpinner(spinner: ProgressBar?) {
        bufferingSpinner = spinner
    }

    /** Hides the controls and keeps them hidden until [showAllControls]. */
    fun hideAllControls() {
        enabled = false
        hidePopup()
        hide()
    }

    fun showAllControls() {
        enabled = true
        show()
    }

    fun show() {
        if (!enabled || liveMessage.visibility == View.VISIBLE) return
        overlay.visibility = View.VISIBLE
        listener?.onControlsVisibilityChanged(true)
        // Each show restarts the hide timer.
        scheduleHide()
    }

    fun hide() {
        handler.removeCallbacks(autoHide)
        val wasShowing = overlay.visibility == View.VISIBLE
        overlay.visibility = View.GONE
        if (wasShowing) listener?.onControlsVisibilityChanged(false)
    }

    fun toggle() = if (overlay.visibility == View.VISIBLE) hide() else show()

    /** Hides the controls a few seconds after they show, while the video plays. */
    private fun scheduleHide() {
        handler.removeCallbacks(autoHide)
        // A paused video, or one being scrubbed, keeps the controls on screen.
        if (player.isPlaying && !userSeeking) handler.postDelayed(autoHide, AUTO_HIDE_DELAY)
    }

    private fun updateButtons() {
        // FIXED_FULLSCREEN removes the previous, next, fullscreen and autoplay buttons whatever
        // the other flags say.
        val fixed = profile == VimeoPlayerControlProfile.FIXED_FULLSCREEN
        previousButton.visibility = if (hasPreviousMedia && !fixed) View.VISIBLE else View.GONE
        nextButton.visibility = if (hasNextMedia && !fixed) View.VISIBLE else View.GONE
        fullscreenButton.visibility = if (fixed) View.GONE else View.VISIBLE
        fullscreenButton.setText(if (player.isFullscreen()) R.string.player_controls_exit_fullscreen else R.string.player_controls_fullscreen)
        autoplayButton.visibility = if (currentConfig.showAutoplayButton && !fixed) View.VISIBLE else View.GONE
        autoplayButton.setText(if (autoplayOn) R.string.player_controls_autoplay_on else R.string.player_controls_autoplay_off)
        // The subtitles button shows only when the loaded video has text tracks.
        subtitlesButton.visibility = if (player.textTracks.isNotEmpty()) View.VISIBLE else View.GONE
        playPauseButton.setText(if (player.isPlaying) R.string.player_controls_pause else R.string.player_controls_play)
    }

    private fun showTime(position: Long) {
        val duration = player.videoDuration.millis
        // A live stream has no meaningful duration, so the time text is left blank.
        timeText.text = if (player.isLive()) "" else "${format(position)} / ${format(duration)}"
    }

    private fun format(millis: Long): String {
        // Negative positions show as 0. Examples: 65000 ms gives 65 s, shown as "1:05"; 3725000 ms
        // gives 3725 s, shown as "1:02:05".
        val seconds = TimeUnit.MILLISECONDS.toSeconds(millis.coerceAtLeast(0))
        return if (seconds >= 3600) {
            String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
        } else {
            String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60)
        }
    }

    private fun hidePopup() {
        continuousPopup.visibility = View.GONE
    }

    /** Near the end, with continuous play on and a next video, shows the card and counts down. */
    private fun updateContinuousPopup(position: Long) {
        val duration = player.videoDuration.millis
        if (!currentConfig.showAutoplayButton || !autoplayOn || !hasNextMedia || player.isLive() || duration <= 0) return
        // Adding 999 rounds partial seconds up. With a 600000 ms video, position 590500 leaves
        // 9500 ms, giving 10 s, and the card shows; position 589999 leaves 10001 ms, giving 11 s,
        // and it does not yet.
        val remaining = TimeUnit.MILLISECONDS.toSeconds(duration - position + 999).toInt()
        // Once cancelled, the card stays hidden until the next onLoadingVideo.
        if (remaining > CONTINUOUS_COUNTDOWN || popupCancelled) return
        if (!popupShown) {
            popupShown = true
            // The host sets the card up once per video, just before it first appears.
            listener?.setupContinuousPopupForNextMedia(continuousPopup)
            continuousPopup.visibility = View.VISIBLE
        }
        // Progress can arrive several times within the same second, so only a changed value
        // reaches the card.
        if (remaining != lastRemainingSeconds) {
            lastRemainingSeconds = remaining
            continuousPopup.updateRemainingTime(remaining)
        }
    }

    // Player events

    override fun onLoadingVideo() {
        popupShown = false
        popupCancelled = false
        lastRemainingSeconds = -1
        hidePopup()
        // Clearing the live message lets show() work again.
        liveMessage.visibility = View.GONE
        updateButtons()
    }

    override fun onVideoLoaded() = updateButtons()

    override fun onTracksLoaded() {
        updateButtons()
        // The host hears about subtitles only when the new video actually has tracks.
        if (player.textTracks.isNotEmpty()) listener?.onSubtitlesAvailable()
    }

    override fun onFullscreenStateChanged(isFullscreen: Boolean) {
        updateButtons()
        listener?.onFullscreen(isFullscreen)
    }

    override fun onVideoPlayerStarted() {
        bufferingSpinner?.visibility = View.INVISIBLE
        // INVISIBLE rather than GONE, so a hidden seek bar keeps its space in the layout.
        currentConfig.seekBarLayout?.visibility = if (player.isLive()) View.INVISIBLE else View.VISIBLE
        updateButtons()
        // Showing on start also starts the auto-hide timer, because the video is now playing.
        show()
    }

    override fun onVideoPlayerPaused() {
        updateButtons()
        // No auto-hide while paused.
        handler.removeCallbacks(autoHide)
    }

    override fun onVideoPlayerResumed() {
        updateButtons()
        scheduleHide()
    }

    override fun onVideoPlayerSeeked(newTimecode: Long) = showTime(newTimecode)

    override fun onVideoPlayerFinished() {
        // Next plays only if the countdown card was reached and not cancelled, and autoplay and a
        // next video still exist. A video that ends before its last 10 seconds ever reached a
        // progress event gives false.
        val playNext = popupShown && !popupCancelled && autoplayOn && hasNextMedia
        hidePopup()
        updateButtons()
        listener?.onVideoEnded(true, playNext)
    }

    override fun onVideoPlayerError(exception: Exception) {
        bufferingSpinner?.visibility = View.INVISIBLE
        listener?.onError(exception)
    }

    override fun onVideoPlayerProgress(currentTimecode: Long) {
        // While dragging, the thumb is left where the finger is.
        if (!userSeeking) {
            currentConfig.seekBarLayout?.let { seekBar ->
                seekBar.max = player.videoDuration.millis.toInt().coerceAtLeast(0)
                seekBar.progress = currentTimecode.toInt()
            }
            showTime(currentTimecode)
        }
        // The countdown keeps running even while the user drags.
        updateContinuousPopup(currentTimecode)
    }

    override fun onVideoPlayerStartedBuffering() {
        bufferingSpinner?.visibility = View.VISIBLE
    }

    override fun onVideoPlayerFinishedBuffering() {
        bufferingSpinner?.visibility = View.INVISIBLE
    }

    override fun onCastStateChanged(isCasting: Boolean) = updateButtons()

    override fun onSubtitleTrackChanged(currentSubtitleTrackIndex: Int) = Unit

    override fun onVideoPlayerAdError(exception: Exception) = Unit

    override fun onVideoPlayerAdClicked() = Unit

    override fun onVideoPlayerAdTapped() = Unit

    /**
     * Controls are hidden while an ad plays.
     */
    override fun onVideoPlayerAdStarted() = hide()

    override fun onVideoPlayerAdFinished() = updateButtons()

    override fun onVideoPlayerAdSkipped() = updateButtons()

    companion object {
        // In milliseconds.
        private const val AUTO_HIDE_DELAY = 3000L
        // In seconds: the card appears once 10 or fewer whole seconds remain.
        private const val CONTINUOUS_COUNTDOWN = 10
    }
}
