package tv.vhx.api.models.video

import androidx.room.Entity
import com.google.gson.annotations.SerializedName
import com.valrebex.player.core.TextTrack

/**
 * A subtitle or caption track of a video, as the API lists it and as it is kept for offline
 * playback ([path] of the downloaded file, its [downloadStatus]). JSON `{"url", "label",
 * "language_code", "kind": "subtitles" | "captions", "mime_type": "VTT" | "SRT", "video_id"}`.
 */
@Entity(tableName = "api_text_tracks", primaryKeys = ["videoId", "url"])
class ApiTextTrack(
    url: String = "",
    label: String = "",
    languageCode: String = "",
    kind: Type? = null,
    @SerializedName("video_id") val videoId: Long = 0
) : TextTrack(url, label, languageCode, kind) {
    /**
     * Local download state. The API JSON has no such field, so it stays 0 until the app sets it.
     */
    var downloadStatus: Int = 0

    /**
     * File of the downloaded track; empty until one is stored.
     */
    var path: String = ""
}
