/*
 * Kinds of video; Gson reads each from its lowercase JSON name through @SerializedName.
 */
package com.valrebex.player.ott.models.video

import com.google.gson.annotations.SerializedName

enum class ContentType(val value: String) {
    @SerializedName("video")
    VIDEO("video"),

    @SerializedName("trailer")
    TRAILER("trailer")
}
