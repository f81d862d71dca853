package tv.vhx.api.analytics.local

import io.reactivex.Single
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.models.AnalyticsEvent
import tv.vhx.api.analytics.models.AnalyticsPlatformEvent
import tv.vhx.api.analytics.models.AnalyticsVideoEvent

/**
 * The analytics events not sent yet, kept in the offline content database until the server takes
 * them. Calls block on the database: make them off the main thread.
 */
object AnalyticsEventCacheManager {
    /**
     * A getter, so the database is looked up on each call and not captured when this object is
     * created.
     */
    private val database get() = VHXApplication.offlineContentDatabase

    fun save(event: AnalyticsEvent) {
        // Other AnalyticsEvent subclasses fall through: they are neither saved nor deleted.
        when (event) {
            is AnalyticsVideoEvent -> database.analyticsVideoEvents().save(event)
            is AnalyticsPlatformEvent -> database.analyticsPlatformEvents().save(event)
        }
    }

    /**
     * Called once the server has taken an event, so the event is not sent again.
     */
    fun delete(event: AnalyticsEvent) {
        when (event) {
            is AnalyticsVideoEvent -> database.analyticsVideoEvents().delete(event)
            is AnalyticsPlatformEvent -> database.analyticsPlatformEvents().delete(event)
        }
    }

    /** The newest cached video event; errors when there is none. */
    fun getLatestCachedVideoEvent(): Single<AnalyticsVideoEvent> = Single.defer { database.analyticsVideoEvents().getLatest() }

    /** The newest cached platform event; errors when there is none. */
    fun getLatestCachedPlatformEvent(): Single<AnalyticsPlatformEvent> = Single.defer { database.analyticsPlatformEvents().getLatest() }
}
