package com.valrebex.player.controls

import androidx.appcompat.widget.AppCompatSeekBar

/**
 * How [VimeoPlayerControls] behave: whether continuous play to the next video is offered (with
 * its toggle), the seek bar they drive, and the messages shown before and after a live event.
 */
data class VimeoPlayerControlsConfig(
    val showAutoplayButton: Boolean = false,
    val seekBarLayout: AppCompatSeekBar? = null,
    val liveEventNotStarted: String = "",
    val liveEventFinishedMessage: String = ""
)
