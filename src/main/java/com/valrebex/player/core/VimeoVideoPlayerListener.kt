package com.valrebex.player.core

/**
 * Playback events of a [VimeoVideoPlayer], delivered on the main thread. Times are in milliseconds.
 */
interface VimeoVideoPlayerListener {
    fun onLoadingVideo()
    fun onVideoLoaded()
    fun onTracksLoaded()
    fun onFullscreenStateChanged(isFullscreen: Boolean)
    fun onVideoPlayerStarted()
    fun onVideoPlayerPaused()
    fun onVideoPlayerResumed()
    /**
     * newTimecode is the position after the seek, in milliseconds like every time here.
     */
    fun onVideoPlayerSeeked(newTimecode: Long)
    fun onVideoPlayerFinished()
    fun onVideoPlayerError(exception: Exception)
    /**
     * Reported repeatedly while playing, as the current position in milliseconds.
     */
    fun onVideoPlayerProgress(currentTimecode: Long)
    fun onVideoPlayerStartedBuffering()
    fun onVideoPlayerFinishedBuffering()
    fun onCastStateChanged(isCasting: Boolean)
    fun onSubtitleTrackChanged(currentSubtitleTrackIndex: Int)
}
