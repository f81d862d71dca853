package com.valrebex.player.ott.models.video

import com.google.gson.annotations.SerializedName

/**
 * A video with the user's play state; JSON `{"id": 1, "video": {…}, "play_state": {…} | null}`.
 */
data class OttVideoInfo(
    @SerializedName("id") val id: Long,
    @SerializedName("video") val video: OttVideo,
    @SerializedName("play_state") val playState: OttPlayState? = null
)
