/*
 * Turns platform events into name and Bundle pairs for Facebook App Events and logs them through a
 * logger built in init; video events give nothing. init must run before track: until then logger
 * is null and the safe call in track drops every event. User id and push token go through static
 * AppEventsLogger calls, so they need no logger.
 */
package tv.vhx.api.analytics

import android.app.Application
import android.content.Context
import android.os.Bundle
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsConstants
import com.facebook.appevents.AppEventsLogger
import tv.vhx.api.analytics.models.AnalyticsPlatformEvent
import tv.vhx.api.analytics.models.AnalyticsVideoEvent

/**
 * Forwards platform events to Facebook App Events (registration and search under Facebook's own
 * names). Only added when the site has a Facebook app id.
 */
class FacebookAnalyticsIntegration(context: Context, private val appId: String) : AnalyticsIntegration<Pair<String, Bundle>>() {
    private val context: Context = context.applicationContext
    private var logger: AppEventsLogger? = null

    override fun init() {
        // The site's app id is set first so that the SDK started on the next line uses it.
        FacebookSdk.setApplicationId(appId)
        @Suppress("DEPRECATION")
        FacebookSdk.sdkInitialize(context)
        (context as? Application)?.let { AppEventsLogger.activateApp(it, appId) }
        // Stays null until init runs; track depends on it.
        logger = AppEventsLogger.newLogger(context, appId)
    }

    override fun parsePlatformEvent(platformEvent: AnalyticsPlatformEvent): List<Pair<String, Bundle>> {
        // ACCOUNT_CREATED is sent as Facebook's completed-registration event and SEARCH as its
        // searched event; any other name, such as "sign_in", goes out unchanged.
        val name = when (platformEvent.event) {
            PlatformEventType.ACCOUNT_CREATED.value -> AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION
            PlatformEventType.SEARCH.value -> AppEventsConstants.EVENT_NAME_SEARCHED
            else -> platformEvent.event
        }
        // Each event gives exactly one pair: the chosen name with the Bundle built from the
        // event's fields.
        return listOf(name to parseToBundle(platformEvent))
    }

    /** Player events stay with the first-party analytics. */
    override fun parseVideoEvent(videoEvent: AnalyticsVideoEvent): List<Pair<String, Bundle>> = emptyList()

    override fun track(parsedEvents: List<Pair<String, Bundle>>) {
        if (!isTrackingEnabled) return
        parsedEvents.forEach { (name, params) -> logger?.logEvent(name, params) }
    }

    /**
     * Set statically on AppEventsLogger, so it takes effect even before init; ssoId, email and
     * name are not passed on.
     */
    override fun identify(userId: String, ssoId: String?, email: String, name: String) = AppEventsLogger.setUserID(userId)

    override fun reset() = AppEventsLogger.clearUserID()

    override fun registerPushToken(token: String) = AppEventsLogger.setPushNotificationsRegistrationId(token)

    companion object {
        /** Keeps the Facebook SDK from starting or logging on its own. */
        fun disableTracking() {
            // runCatching swallows any exception from these setters, so disabling can never crash
            // the caller.
            runCatching {
                FacebookSdk.setAutoInitEnabled(false)
                FacebookSdk.setAutoLogAppEventsEnabled(false)
                FacebookSdk.setAdvertiserIDCollectionEnabled(false)
            }
        }
    }
}
