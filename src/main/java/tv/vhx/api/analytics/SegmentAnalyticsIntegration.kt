/*
 * Wraps one Segment client that is built at construction. Each event becomes its name plus
 * Properties with the null values dropped, and track hands the pairs to Segment while tracking is
 * enabled. anonymousId exposes Segment's id for this install.
 */
package tv.vhx.api.analytics

import android.content.Context
import com.segment.analytics.Analytics
import com.segment.analytics.Properties
import java.util.concurrent.TimeUnit
import tv.vhx.api.analytics.models.AnalyticsEvent
import tv.vhx.api.analytics.models.AnalyticsPlatformEvent
import tv.vhx.api.analytics.models.AnalyticsVideoEvent

/**
 * Forwards events to Segment, the only integration that gets search queries. [heartbeatFrequency]
 * (seconds) is how often queued events are flushed; the user id is only sent when [sendUserId] is
 * true.
 */
class SegmentAnalyticsIntegration(
    context: Context,
    writeKey: String,
    heartbeatFrequency: Int?,
    private val sendUserId: Boolean?
) : AnalyticsIntegration<Pair<String, Properties>>() {

    /**
     * A null or non-positive heartbeatFrequency keeps Segment's default flush interval; a value of
     * 30 flushes every 30 seconds.
     */
    private val analytics: Analytics = Analytics.Builder(context.applicationContext, writeKey)
        .apply { heartbeatFrequency?.takeIf { it > 0 }?.let { flushInterval(it.toLong(), TimeUnit.SECONDS) } }
        .build()

    val anonymousId: String?
        get() = analytics.analyticsContext.traits().anonymousId()

    /**
     * Overrides the base list with the row id, the user's e-mail and both titles.
     */
    override val fieldsToExclude: List<String> = listOf("id", "userEmail", "collectionTitle", "videoTitle")

    override fun parsePlatformEvent(platformEvent: AnalyticsPlatformEvent) = listOf(platformEvent.event to properties(platformEvent))

    override fun parseVideoEvent(videoEvent: AnalyticsVideoEvent) = listOf(videoEvent.event to properties(videoEvent))

    /**
     * Null values are filtered out before putAll, so Segment only gets keys that hold a value.
     */
    private fun properties(event: AnalyticsEvent) = Properties().apply { putAll(parseToMap(event).filterValues { it != null }) }

    override fun track(parsedEvents: List<Pair<String, Properties>>) {
        if (!isTrackingEnabled) return
        parsedEvents.forEach { (name, properties) -> analytics.track(name, properties) }
    }

    override fun identify(userId: String, ssoId: String?, email: String, name: String) {
        // sendUserId is nullable, and null counts as false: nothing is identified unless it is
        // explicitly true.
        if (sendUserId == true) analytics.identify(userId)
    }

    override fun reset() = analytics.reset()
}
