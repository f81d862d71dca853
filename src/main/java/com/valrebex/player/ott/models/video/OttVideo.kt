package com.valrebex.player.ott.models.video

import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.metadata.Metadata
import java.util.Date

/**
 * A playable video, fetched from the API ([tv.vhx.api.models.video.Video]) or stored offline
 * ([tv.vhx.api.models.video.OfflineVideo]).
 */
interface OttVideo : Item {
    val shortDescription: String?
    val duration: Duration
    /**
     * Gson reads this from the JSON strings "video" and "trailer".
     */
    val contentType: ContentType
    val isLiveVideo: Boolean
    /**
     * Null also when the JSON holds a status that LiveStatus does not name.
     */
    val liveStatus: LiveStatus?
    val scheduledAt: Date?
    val customAdsUrl: String?
    val canonicalCollectionId: Long?
    val metadata: Metadata?
    val isFree: Boolean
}
