package com.valrebex.player.chromecast

/**
 * Cast events of a [CastManager], delivered on the main thread. Each has an empty default, so a
 * listener implements only what it needs.
 */
interface CastManagerListener {
    fun onSessionStarting() {}
    fun onSessionStarted() {}
    fun onSessionStartFailed() {}
    fun onSessionEnding() {}
    fun onSessionEnded() {}
    fun onVideoLoadingSuccess() {}
    /**
     * The receiver's playback position; the player forwards it as progress only while a session is
     * still connected.
     */
    fun onVideoProgressUpdated(position: Long) {}
    fun onVideoPlaybackFinished() {}
    fun onVideoLoadingCanceled() {}
    fun onVideoLoadingFailed() {}
    fun onVideoStartedBuffering() {}
    fun onVideoFinishedBuffering() {}
}
