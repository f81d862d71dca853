/*
 * One callback per ad event; implementers must override all six, as none has a default body.
 */
package com.valrebex.player.core

/**
 * Ad events of a [VimeoVideoPlayer].
 */
interface VimeoVideoPlayerAdListener {
    fun onVideoPlayerAdError(exception: Exception)
    fun onVideoPlayerAdClicked()
    fun onVideoPlayerAdTapped()
    fun onVideoPlayerAdStarted()
    fun onVideoPlayerAdFinished()
    fun onVideoPlayerAdSkipped()
}
