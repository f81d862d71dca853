/*
 * Sends both platform and video events to Firebase Analytics, one named Bundle per event, and
 * needs no init of its own. Video names get a prefix so they stay apart from platform names.
 */
package tv.vhx.api.analytics

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import tv.vhx.api.analytics.models.AnalyticsPlatformEvent
import tv.vhx.api.analytics.models.AnalyticsVideoEvent

/**
 * Forwards events to Firebase Analytics. Its constructor throws when Firebase is not configured
 * (no FirebaseApp), and the integration is then left out.
 */
class FirebaseAnalyticsIntegration(context: Context) : AnalyticsIntegration<Pair<String, Bundle>>() {
    private val firebaseAnalytics = FirebaseAnalytics.getInstance(context)

    override fun parsePlatformEvent(platformEvent: AnalyticsPlatformEvent): List<Pair<String, Bundle>> =
        listOf(platformEvent.event to parseToBundle(platformEvent))

    override fun parseVideoEvent(videoEvent: AnalyticsVideoEvent): List<Pair<String, Bundle>> =
        listOf("video_${videoEvent.event}" to parseToBundle(videoEvent))

    override fun track(parsedEvents: List<Pair<String, Bundle>>) {
        if (!isTrackingEnabled) return
        parsedEvents.forEach { (name, params) -> firebaseAnalytics.logEvent(name, params) }
    }

    override fun identify(userId: String, ssoId: String?, email: String, name: String) {
        firebaseAnalytics.setUserId(userId)
    }

    override fun reset() {
        // Besides clearing the user id, this wipes the data Firebase has collected on the device,
        // so the next user starts fresh.
        firebaseAnalytics.setUserId(null)
        firebaseAnalytics.resetAnalyticsData()
    }
}
