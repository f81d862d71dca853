package tv.vhx.api.analytics

import android.content.Context
import io.branch.referral.Branch
import io.branch.referral.util.BranchEvent
import tv.vhx.api.analytics.models.AnalyticsEvent
import tv.vhx.api.analytics.models.AnalyticsPlatformEvent
import tv.vhx.api.analytics.models.AnalyticsVideoEvent
import tv.vhx.util.Branded

/**
 * Forwards platform events to Branch, tagged with Segment's anonymous id when Segment runs. Only
 * added when the site has a Branch key.
 */
class BranchAnalyticsIntegration(context: Context, private val segmentAnonymousId: String?) : AnalyticsIntegration<BranchEvent>() {
    private val context: Context = context.applicationContext
    private var branch: Branch? = null

    override fun init() {
        // Without a Branch key, init returns here and branch stays null, so track, identify and
        // reset then do nothing.
        branch = Branch.getAutoInstance(context, Branded.branchKey ?: return)?.apply {
            // Set before any event is logged, so every Branch request carries the Segment id;
            // nothing is set when Segment is not running.
            segmentAnonymousId?.let { setRequestMetadata("\$segment_anonymous_id", it) }
        }
    }

    override fun parsePlatformEvent(platformEvent: AnalyticsPlatformEvent): List<BranchEvent> = listOf(branchEvent(platformEvent.event, platformEvent))

    /** Player events stay with the first-party analytics. */
    override fun parseVideoEvent(videoEvent: AnalyticsVideoEvent): List<BranchEvent> = emptyList()

    private fun branchEvent(name: String, event: AnalyticsEvent) = BranchEvent(name).apply {
        // Null fields are left out; every other value is sent as its string form.
        parseToMap(event).forEach { (key, value) -> if (value != null) addCustomDataProperty(key, value.toString()) }
    }

    override fun track(parsedEvents: List<BranchEvent>) {
        // Also drops the events when init found no key.
        if (!isTrackingEnabled || branch == null) return
        parsedEvents.forEach { it.logEvent(context) }
    }

    override fun identify(userId: String, ssoId: String?, email: String, name: String) {
        branch?.setIdentity(userId)
    }

    override fun reset() {
        branch?.logout()
    }

    companion object {
        /** Stops a running Branch instance from tracking; none is started for this. */
        fun disableTracking(context: Context) {
            Branch.getInstance()?.disableTracking(true)
        }
    }
}
