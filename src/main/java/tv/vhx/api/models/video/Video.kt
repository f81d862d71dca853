package tv.vhx.api.models.video

import com.google.gson.annotations.SerializedName
import com.valrebex.player.ott.models.video.ContentType
import com.valrebex.player.ott.models.video.Duration
import com.valrebex.player.ott.models.video.LiveStatus
import com.valrebex.player.ott.models.video.OttVideo
import com.valrebex.player.ott.models.video.metadata.Metadata
import java.util.Date
import tv.vhx.api.models.ThumbnailsImp
import tv.vhx.api.models.item.MetadataHolder
import tv.vhx.api.models.video.playstate.PlayState

/**
 * A video as the API serves it. JSON: `{"type": "video", "id", "title", "description",
 * "short_description", "page_url", "site_id", "created_at", "updated_at", "thumbnails": ThumbnailsImp,
 * "duration": {"seconds"}, "content_type": "video" | "trailer", "is_live_video", "live_status":
 * "pending" | "started" | "disconnected" | "ended", "scheduled_at", "custom_ads_url",
 * "canonical_collection_id", "parent_name", "is_free", "metadata": Metadata, "play_state": PlayState}`.
 */
class Video : OttVideo, MetadataHolder {
    /**
     * Gson builds Video through its no-arg constructor, so each default below stands when the JSON
     * omits that field.
     */
    @SerializedName("id") override var id: Long = 0
    @SerializedName("title") override var title: String? = null
    @SerializedName("description") override var description: String? = null
    @SerializedName("short_description") override var shortDescription: String? = null
    @SerializedName("page_url") override var pageUrl: String? = null
    @SerializedName("site_id") override var siteId: Long? = null
    /**
     * A missing date becomes the time of parsing, not a server time.
     */
    @SerializedName("created_at") override var createdAt: Date = Date()
    @SerializedName("updated_at") override var updatedAt: Date = Date()
    @SerializedName("thumbnails") override var thumbnails: ThumbnailsImp? = null
    @SerializedName("duration") override var duration: Duration = Duration.UNKNOWN
    @SerializedName("content_type") override var contentType: ContentType = ContentType.VIDEO
    @SerializedName("is_live_video") override var isLiveVideo: Boolean = false
    /**
     * Null when not sent. liveInfo treats null as pending, and isLiveOrPending as still live.
     */
    @SerializedName("live_status") override var liveStatus: LiveStatus? = null
    @SerializedName("scheduled_at") override var scheduledAt: Date? = null
    @SerializedName("custom_ads_url") override var customAdsUrl: String? = null
    @SerializedName("canonical_collection_id") override var canonicalCollectionId: Long? = null
    /**
     * Read by getParentName only when metadata has no parentName.
     */
    @SerializedName("parent_name") var parentName: String? = null
    @SerializedName("is_free") override var isFree: Boolean = false
    @SerializedName("metadata") override var metadata: Metadata? = null
    /**
     * Null when the API sends no play state for this user.
     */
    @SerializedName("play_state") var playState: PlayState? = null

    /** The collection whose videos play next; set by the app, not sent by the API. */
    @Transient
    var upNextCollectionId: Long? = null

    /**
     * True for PENDING, STARTED, DISCONNECTED and a null status, so a pending event counts here.
     * It is false only for a non-live video or ENDED.
     */
    fun isLiveOrPending(): Boolean = isLiveVideo && liveStatus != LiveStatus.ENDED
}
