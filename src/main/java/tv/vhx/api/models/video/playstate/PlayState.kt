package tv.vhx.api.models.video.playstate

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName
import com.valrebex.player.ott.models.video.OttPlayState

/**
 * How far the user got in a video: [position] and [durationInSeconds] in seconds, [timestamp] in
 * epoch milliseconds. JSON `{"video_id", "timecode", "duration", "platform", "timestamp", "completed"}`.
 */
@Entity(tableName = "play_states")
data class PlayState(
    @PrimaryKey @SerializedName("video_id") override val videoId: Long = 0,
    @SerializedName("timecode") val position: Long = 0,
    @SerializedName("duration") val durationInSeconds: Long = 0,
    @SerializedName("platform") val platform: String = "android",
    @SerializedName("timestamp") override val timestamp: Long = System.currentTimeMillis(),
    @SerializedName("completed") override val completed: Boolean = false
) : OttPlayState {
    override val timecode: Long
        get() = position

    val duration: Long
        get() = durationInSeconds
}
