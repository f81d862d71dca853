package tv.vhx.api.analytics.models

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

/**
 * An event of the app itself (a screen shown, a button tapped). [platformLanguage] carries the
 * screen the event happened on; [time] is in epoch seconds.
 */
@Entity(tableName = "analytics_platform_events")
class AnalyticsPlatformEvent(
    var type: String = "platform",
    var time: Long = 0,
    var event: String = "",
    var platformId: Int = 0,
    var userId: String? = null,
    override var userEmail: String? = null,
    override var deviceId: String? = null,
    var sessionId: String = "",
    override var platformVersion: String? = null,
    var platformLanguage: String? = null,
    var deviceType: String = "",
    var platformType: String = "",
    var productId: Long = 0,
    override var siteId: Long? = null,
    override var collectionId: Long? = null,
    override var collectionTitle: String? = null,
    override var videoId: Long? = null,
    override var videoTitle: String? = null,
    var searchQuery: String? = null,
    @PrimaryKey(autoGenerate = true) var id: Long = 0
) : AnalyticsEvent() {

    /** An event of the legacy database, whose columns have other names; 0 ids mean none. */
    @Ignore
    constructor(
        id: Long, name: String, platformId: Int, device: String, timestamp: Long, type: String, userId: String,
        userEmail: String, deviceId: String, sessionId: String, platform: String, platformVersion: String,
        siteId: Long, productId: Long, screenName: String, videoId: Long, collectionId: Long
    ) : this(
        type = type, time = timestamp, event = name, platformId = platformId, userId = userId.ifEmpty { null },
        userEmail = userEmail.ifEmpty { null }, deviceId = deviceId, sessionId = sessionId,
        platformVersion = platformVersion, platformLanguage = screenName.ifEmpty { null }, deviceType = device,
        platformType = platform, productId = productId, siteId = siteId, collectionId = collectionId.takeIf { it != 0L },
        videoId = videoId.takeIf { it != 0L }, id = id
    )
}
