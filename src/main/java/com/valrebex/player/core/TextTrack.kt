package com.valrebex.player.core

import com.google.gson.annotations.SerializedName

/**
 * A subtitle or caption track of a video, read from [url] (an http(s) URL or a local file path).
 * Its [id] is its label, the name that the user picks and that the cast receiver shows.
 */
open class TextTrack(
    val url: String = "",
    val label: String = "",
    val languageCode: String = "",
    val kind: Type? = null
) {
    /**
     * Tracks sharing a label share an id, and the player then selects the first of them.
     */
    open val id: String
        get() = label

    /** The format of the file at [url]. */
    @SerializedName("mime_type")
    var sampleMimeType: MimeType? = null

    val isClosedCaption: Boolean
        get() = kind == Type.CAPTIONS

    enum class Type(val value: String) {
        /**
         * Gson uses these lowercase names, also in the JSON sent to the cast receiver.
         */
        @SerializedName("subtitles") SUBTITLES("subtitles"),
        @SerializedName("captions") CAPTIONS("captions")
    }

    enum class MimeType(val value: String) {
        VTT("text/vtt"),
        SRT("application/x-subrip")
    }
}
