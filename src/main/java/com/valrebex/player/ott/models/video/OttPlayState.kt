package com.valrebex.player.ott.models.video

/**
 * How far a user got in a video: [timecode] in seconds, [timestamp] in epoch milliseconds.
 */
interface OttPlayState {
    val videoId: Long
    /**
     * In seconds, whereas player listener times are milliseconds: 90 here is 90000 there.
     */
    val timecode: Long
    val completed: Boolean
    val timestamp: Long
}
