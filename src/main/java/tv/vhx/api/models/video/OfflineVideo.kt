/*
 * Stores one downloaded video as a Room row keyed by the video id, and implements OttVideo so that
 * offline playback can use it wherever a streamed video is expected. The stored columns hold
 * everything the player and the download screens read, while the properties with custom getters
 * below are computed on each read rather than kept in the row. The OttVideo members that a
 * download never has are fixed to constant answers, so code shared with streamed videos treats
 * every download as plain, non-live, on-demand content.
 */
package tv.vhx.api.models.video

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.valrebex.player.ott.models.video.ContentType
import com.valrebex.player.ott.models.video.Duration
import com.valrebex.player.ott.models.video.LiveStatus
import com.valrebex.player.ott.models.video.OttVideo
import com.valrebex.player.ott.models.video.metadata.Metadata
import java.util.Date
import tv.vhx.api.models.ThumbnailsImp

/**
 * A downloaded video: the video's own data plus the download record (file [path], DownloadManager
 * [downloadId], byte counts, [status]) and, for DRM content, the offline licence.
 */
@Entity(tableName = "offline_videos")
data class OfflineVideo(
    @PrimaryKey override val id: Long = 0,
    override val title: String = "",
    override val description: String = "",
    override val shortDescription: String = "",
    val slug: String = "",
    override val pageUrl: String = "",
    val parentName: String = "",
    val licenseUrl: String = "",
    val offlineLicenseId: ByteArray? = null,
    val drmExpirationDate: Long = 0,
    val commentsEnabled: Boolean = false,
    override val isFree: Boolean = false,
    val path: String = "",
    val downloadId: Long = 0,
    val downloadOrder: Int = 0,
    val totalBytes: Long = 0,
    val currentBytes: Long = 0,
    val status: DownloadStatus = DownloadStatus.QUEUED,
    override val duration: Duration = Duration.UNKNOWN,
    val categories: List<String> = emptyList(),
    override val thumbnails: ThumbnailsImp = ThumbnailsImp(),
    override val metadata: Metadata = Metadata(),
    override val canonicalCollectionId: Long? = null,
    override val siteId: Long? = null
) : OttVideo {
    /**
     * Only COMPLETED counts as finished; every other status, including PAUSED, FAILED and STOPPED,
     * is an unfinished download.
     */
    val isCompleted: Boolean
        get() = status == DownloadStatus.COMPLETED

    /**
     * Both a stored licence id and a non-empty licence URL are required, since renewing the
     * licence (updateLicense) sends that id to that URL; either one alone counts as clear content.
     */
    val hasDrm: Boolean
        get() = offlineLicenseId != null && licenseUrl.isNotEmpty()

    /**
     * No timestamps are kept for a download, so both dates read as the epoch instead of the
     * download time.
     */
    override val createdAt: Date get() = Date(0)
    override val updatedAt: Date get() = Date(0)
    /**
     * A download is always an ordinary video, never a trailer, and never live, so
     * isLiveAndPendingOrEnded is always false for it.
     */
    override val contentType: ContentType get() = ContentType.VIDEO
    override val isLiveVideo: Boolean get() = false
    override val liveStatus: LiveStatus? get() = null
    override val scheduledAt: Date? get() = null
    /**
     * Offline playback gets no custom ads URL.
     */
    override val customAdsUrl: String? get() = null
}
