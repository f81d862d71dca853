package tv.vhx.api.analytics.models

import com.google.gson.Gson

/**
 * A first-party analytics event. It is serialized with its Kotlin field names (camelCase), which
 * are the JSON keys that the analytics endpoint receives.
 */
abstract class AnalyticsEvent {
    abstract var siteId: Long?
    abstract var userEmail: String?
    abstract var deviceId: String?
    abstract var platformVersion: String?
    abstract var videoId: Long?
    abstract var videoTitle: String?
    abstract var collectionId: Long?
    abstract var collectionTitle: String?

    companion object {
        private val gson = Gson()

        /**
         * Builds an event from the map that the player's analytics delivers: `"type": "video"` gives
         * an [AnalyticsVideoEvent], `"type": "platform"` an [AnalyticsPlatformEvent], with the other
         * keys named as their fields (for example `"event"`, `"time"`, `"videoId"`, `"timecode"`,
         * `"duration"`, `"isFullscreen"`). Any other type, or a map that does not fit, gives null.
         */
        fun fromMap(map: Map<String, Any>): AnalyticsEvent? = runCatching {
            // A missing or unknown "type" returns null before Gson runs.
            val type = when (map["type"]) {
                "video" -> AnalyticsVideoEvent::class.java
                "platform" -> AnalyticsPlatformEvent::class.java
                else -> return null
            }
            // The map goes through a JSON tree, so keys match field names or @SerializedName, e.g.
            // "isFullscreen" fills fullscreen. A map that does not fit throws, and runCatching
            // turns that into null.
            gson.fromJson(gson.toJsonTree(map), type)
        }.getOrNull()
    }
}
