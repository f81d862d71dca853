package tv.vhx.video.playback

import com.valrebex.player.core.TextTrack
import com.valrebex.player.ott.models.video.ContentType
import com.valrebex.player.ott.models.video.Duration

/**
 * Identity is the trackID; a default instance has trackID 0 and an empty textTracks list.
 */
data class TrackInfo(
        val trackID: Long = 0,
        val trackURI: String? = null,
        val adURI: String? = null,
        val initialTimecode: Long = 0,
        val textTracks: List<TextTrack> = ArrayList(),
        val trackTitle: String? = null,
        val trackDescription: String? = null,
        val trackDuration: Duration = Duration.UNKNOWN,
        val trackThumbnailURL: String? = null,
        val trackAccentColor: String? = null,
        val parentName: String = "",
        val contentType: String = ContentType.VIDEO.value,
        val isLiveStream: Boolean = false) {
    override fun equals(other: Any?): Boolean {
        // Two tracks are equal whenever their trackID matches; every other field is ignored here.
        return other != null && other is TrackInfo && other.trackID == trackID
    }

    // parentName and contentType are left out of the hash
    override fun hashCode(): Int {
        // The hash mixes in URIs, titles and other fields, so two tracks equal by trackID can
        // still hash differently, and hashed lookups may miss a match.
        var result = trackID.hashCode()
        result = 31 * result + (trackURI?.hashCode() ?: 0)
        result = 31 * result + (adURI?.hashCode() ?: 0)
        result = 31 * result + initialTimecode.hashCode()
        result = 31 * result + textTracks.hashCode()
        result = 31 * result + (trackTitle?.hashCode() ?: 0)
        result = 31 * result + (trackDescription?.hashCode() ?: 0)
        result = 31 * result + trackDuration.hashCode()
        result = 31 * result + (trackThumbnailURL?.hashCode() ?: 0)
        result = 31 * result + (trackAccentColor?.hashCode() ?: 0)
        result = 31 * result + isLiveStream.hashCode()
        return result
    }
}
