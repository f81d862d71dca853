package tv.vhx.api.analytics.models

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName

/**
 * A player event: [event] names it (start, heartbeat, pause …), [timecode] and [duration] are in
 * seconds, [seconds] is the time watched, the is* flags are 0 or 1; [time] is in epoch seconds.
 */
@Entity(tableName = "analytics_video_events")
class AnalyticsVideoEvent(
    var type: String = "video",
    var time: Long = 0,
    var event: String = "",
    var platformId: Int = 0,
    var userId: String? = null,
    override var userEmail: String? = null,
    override var deviceId: String? = null,
    var sessionId: String = "",
    override var platformVersion: String? = null,
    var deviceType: String = "",
    var platformType: String = "",
    var productId: Long? = null,
    override var siteId: Long? = null,
    override var collectionId: Long? = null,
    override var collectionTitle: String? = null,
    override var videoId: Long? = null,
    override var videoTitle: String? = null,
    var seconds: Int = 0,
    var currentSrc: String? = null,
    var currentType: String? = null,
    var currentSubtitle: String? = null,
    var timecode: Int = 0,
    var duration: Int = 0,
    @SerializedName("isDrm") var drm: Int = 0,
    @SerializedName("isFullscreen") var fullscreen: Int = 0,
    @SerializedName("isLive") var live: Int = 0,
    @SerializedName("isTrailer") var trailer: Int = 0,
    @SerializedName("isChromecast") var chromecast: Int = 0,
    @SerializedName("isAirplay") var airplay: Int = 0,
    @PrimaryKey(autoGenerate = true) var id: Long = 0
) : AnalyticsEvent() {

    /** An event of the legacy database, whose columns have other names; 0 ids mean none. */
    @Ignore
    constructor(
        id: Long, name: String, platformId: Int, device: String, timestamp: Long, type: String, userId: String,
        userEmail: String, deviceId: String, sessionId: String, platform: String, platformVersion: String,
        seconds: Int, videoId: Long, collectionId: Long, currentSrc: String, currentType: String, currentSubtitle: String,
        timecode: Int, duration: Int, isDrm: Int, isFullscreen: Int, isLive: Int, isTrailer: Int, isChromecast: Int,
        isAirplay: Int, productId: Long, siteId: Long
    ) : this(
        type = type, time = timestamp, event = name, platformId = platformId, userId = userId.ifEmpty { null },
        userEmail = userEmail.ifEmpty { null }, deviceId = deviceId, sessionId = sessionId,
        platformVersion = platformVersion, deviceType = device, platformType = platform, productId = productId,
        siteId = siteId, collectionId = collectionId.takeIf { it != 0L }, videoId = videoId.takeIf { it != 0L },
        seconds = seconds, currentSrc = currentSrc, currentType = currentType, currentSubtitle = currentSubtitle,
        timecode = timecode, duration = duration, drm = isDrm, fullscreen = isFullscreen, live = isLive,
        trailer = isTrailer, chromecast = isChromecast, airplay = isAirplay, id = id
    )
}
