/*
 * Holds the metadata for one playable track, with every field defaulted so callers set only what
 * they know. Identity rests on trackID alone.
 */
package tv.vhx.video.playback

import com.valrebex.player.core.TextTrack
import com.valrebex.player.ott.models.video.ContentType
import com.valrebex.player.ott.models.video.Duration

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
    /**
     * Instances are equal whenever their trackIDs match, even if title, URI or duration differ;
     * e.g. TrackInfo(5, trackTitle = "A") equals TrackInfo(5).
     */
    override fun equals(other: Any?): Boolean {
        return other != null && other is TrackInfo && other.trackID == trackID
    }

    // Like equals, the hash reads only the trackID.
    override fun hashCode(): Int {
        return trackID.hashCode()
    }
}
