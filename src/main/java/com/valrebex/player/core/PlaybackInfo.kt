package com.valrebex.player.core

import com.google.gson.Gson
import com.valrebex.player.ott.models.video.Duration

/**
 * What a player needs to play one video: where its stream comes from, its subtitles, the text
 * shown for it and the time to start at, [initialTime], in milliseconds.
 */
class PlaybackInfo private constructor(builder: Builder) {
    val streamProvider: StreamProvider = builder.streamProvider
    val videoId: Long = builder.videoId
    val textTracks: List<TextTrack> = builder.textTracks
    val videoTitle: String = builder.videoTitle
    val videoDescription: String = builder.videoDescription
    val videoDuration: Duration? = builder.videoDuration
    val videoThumbnail: String = builder.videoThumbnail
    val accentColor: String = builder.accentColor
    val isLive: Boolean = builder.isLive
    /**
     * Mutable: a seek before preparation and a cast session starting or ending move the start
     * point here.
     */
    var initialTime: Long = builder.initialTime

    /** The custom data that a cast receiver gets with the video; CastManager reads it back. */
    val castCustomMap: Map<String, Any?>
        get() = mapOf(
            "videoID" to videoId,
            "subtitles" to Gson().toJson(textTracks),
            "duration" to videoDuration?.seconds,
            "title" to videoTitle,
            "description" to videoDescription,
            "img" to videoThumbnail,
            "color" to accentColor,
            "isLive" to isLive
        )

    /** Starts from [base] when given, so a copy can change only some values. */
    class Builder(internal val streamProvider: StreamProvider, base: PlaybackInfo?) {
        // The stream provider is always the one passed in, never the base's. Without a base,
        // numbers start at 0, strings and lists empty and the duration null.
        internal var videoId: Long = base?.videoId ?: 0L
        internal var textTracks: List<TextTrack> = base?.textTracks ?: emptyList()
        internal var videoTitle: String = base?.videoTitle ?: ""
        internal var videoDescription: String = base?.videoDescription ?: ""
        internal var videoDuration: Duration? = base?.videoDuration
        internal var videoThumbnail: String = base?.videoThumbnail ?: ""
        internal var accentColor: String = base?.accentColor ?: ""
        internal var isLive: Boolean = base?.isLive ?: false
        internal var initialTime: Long = base?.initialTime ?: 0L

        fun setVideoId(videoId: Long) = apply { this.videoId = videoId }
        fun setSubtitles(textTracks: List<TextTrack>) = apply { this.textTracks = textTracks }
        fun setVideoTitle(title: String) = apply { videoTitle = title }
        fun setVideoDescription(description: String) = apply { videoDescription = description }
        // Takes no null, so a duration from the base can be replaced but not cleared.
        fun setVideoDuration(duration: Duration) = apply { videoDuration = duration }
        fun setVideoThumbnail(url: String) = apply { videoThumbnail = url }
        fun setAccentColor(color: String) = apply { accentColor = color }
        fun setIsLive(isLive: Boolean) = apply { this.isLive = isLive }
        fun setInitialTime(millis: Long) = apply { initialTime = millis }

        // Reads the builder's current values; setter calls after this don't change the built
        // object.
        fun build() = PlaybackInfo(this)
    }
}
