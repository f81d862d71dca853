/*
 * Sends analytics events to the OTT backend through a local cache. track saves each event with
 * AnalyticsEventCacheManager, then a pass fetches the latest cached video event and platform event
 * and posts each as a map through AnalyticsService. A success deletes that event and starts
 * another pass, draining the cache one event per kind at a time. Companion flags shared by all
 * instances mark a pending send of each kind, so a pass skips that kind.
 */
package tv.vhx.api.analytics

import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import tv.vhx.api.analytics.local.AnalyticsEventCacheManager
import tv.vhx.api.analytics.models.AnalyticsEvent
import tv.vhx.api.analytics.models.AnalyticsPlatformEvent
import tv.vhx.api.analytics.models.AnalyticsVideoEvent
import tv.vhx.util.Branded

class OTTAnalyticsIntegration: AnalyticsIntegration<AnalyticsEvent>() {

    override fun parseVideoEvent(videoEvent: AnalyticsVideoEvent): List<AnalyticsEvent> {
        return listOf(videoEvent)
    }

    override fun parsePlatformEvent(platformEvent: AnalyticsPlatformEvent): List<AnalyticsEvent> {
        // Only platform events are filtered by isTrackingEnabled; video events are always cached
        // and sent.
        if (isTrackingEnabled) return listOf(platformEvent) else return listOf()
    }

    override fun track(parsedEvents: List<AnalyticsEvent>) {
        parsedEvents.forEach { AnalyticsEventCacheManager.save(it) }
        trackCachedAnalyticsEvents()
    }

    /**
     * Unlike the base list, userEmail is not excluded, so it stays in the map sent to the service.
     */
    override val fieldsToExclude: List<String> =
        listOf("id", "collectionTitle", "videoTitle", "searchQuery")

    private val analyticsService: AnalyticsService by lazy { createAnalyticsService() }

    /**
     * Synchronized so each flag's check and set happen together; the callback that ends the send
     * clears it.
     */
    @Synchronized
    private fun trackCachedAnalyticsEvents() {
        if (!videoTrackInProgress) {
            videoTrackInProgress = true
            AnalyticsEventCacheManager.getLatestCachedVideoEvent()
                .subscribeOn(Schedulers.io())
                .subscribeBy(
                    onError = {
                        videoTrackInProgress = false
                    },
                    onSuccess = ::trackInternal
                )
        }

        if (!platformTrackInProgress) {
            platformTrackInProgress = true
            AnalyticsEventCacheManager.getLatestCachedPlatformEvent()
                .subscribeOn(Schedulers.io())
                .subscribeBy(
                    onError = {
                        platformTrackInProgress = false
                    },
                    onSuccess = ::trackInternal
                )
        }
    }

    private fun trackInternal(event: AnalyticsEvent) {
        event.platformVersion = "v" + Branded.ottVersion

        // onSuccess clears the flag before calling trackCachedAnalyticsEvents, since a set flag
        // would make that pass skip this kind.
        analyticsService
            .sendAnalytics(parseToMap(event))
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .subscribeBy(
                onError = {
                    // The event stays cached and is sent again on the next tracking pass
                    if (event is AnalyticsVideoEvent) videoTrackInProgress = false
                    else platformTrackInProgress = false
                },
                onSuccess = {
                    AnalyticsEventCacheManager.delete(event)
                    if (event is AnalyticsVideoEvent) videoTrackInProgress = false
                    else platformTrackInProgress = false
                    trackCachedAnalyticsEvents()
                }
            )
    }

    companion object {
        @Volatile internal var videoTrackInProgress = false
        @Volatile internal var platformTrackInProgress = false
    }
}
