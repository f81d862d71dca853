/*
 * Base for analytics integrations that turn app events into their own event type T and send them.
 * trackEvent routes a video or platform event to the matching parse method and passes the
 * resulting list to track, so a subclass supplies those three steps. parseToMap and parseToBundle
 * give a flat, JSON-derived copy of an event without the fields named in fieldsToExclude.
 */
package tv.vhx.api.analytics

import android.os.Bundle
import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import com.google.gson.reflect.TypeToken
import tv.vhx.api.analytics.models.AnalyticsEvent
import tv.vhx.api.analytics.models.AnalyticsPlatformEvent
import tv.vhx.api.analytics.models.AnalyticsVideoEvent
import tv.vhx.billing.BillingProduct
import tv.vhx.util.SiteConfiguration

abstract class AnalyticsIntegration<T> {

    abstract fun parsePlatformEvent(platformEvent: AnalyticsPlatformEvent): List<T>
    abstract fun parseVideoEvent(videoEvent: AnalyticsVideoEvent): List<T>
    abstract fun track(parsedEvents: List<T>)

    /**
     * trackEvent does not read this flag; each integration's own parse or track code decides
     * whether to honour it.
     */
    open var isTrackingEnabled: Boolean = true

    open var lastTappedInApp: BillingProduct? = null
    open var inAppType: InAppType? = null

    enum class InAppType {
        SUBSCRIPTION,
        PURCHASE,
        RENTAL
    }

    fun trackEvent(event: AnalyticsEvent) {
        // Any other event type matches no branch and is dropped without error.
        when (event) {
            is AnalyticsVideoEvent -> {
                track(parseVideoEvent(event))
            }
            is AnalyticsPlatformEvent -> {
                track(parsePlatformEvent(event))
            }
        }
    }

    fun parseToMap(analyticsEvent: AnalyticsEvent): Map<String, Any?> {
        // The exclusion strategy reads fieldsToExclude as each field is checked, so a subclass
        // override applies, including to fields of nested objects.
        val gson = GsonBuilder()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
            .setExclusionStrategies(object : ExclusionStrategy {
                override fun shouldSkipField(f: FieldAttributes?): Boolean {
                    return fieldsToExclude.contains(f?.name)
                }

                override fun shouldSkipClass(clazz: Class<*>?): Boolean {
                    return false
                }
            })
            .create()
        // Round-trips through JSON so excluded fields vanish; whole numbers come back as Long.
        return gson.fromJson(gson.toJson(analyticsEvent), object : TypeToken<Map<String, Any?>>() {}.type)
    }

    fun parseToBundle(analyticsEvent: AnalyticsEvent): Bundle {
        val bundle = Bundle()
        parseToMap(analyticsEvent).forEach {
            // Gson yields only Long or Double numbers here; Doubles, booleans, strings and nested
            // maps all fall to the else branch as their toString text, e.g. 2.5 becomes "2.5".
            when (it.value) {
                is Int -> {
                    bundle.putInt(it.key, it.value as Int)
                }
                is Long -> {
                    bundle.putLong(it.key, it.value as Long)
                }
                else -> {
                    bundle.putString(it.key, it.value.toString())
                }
            }
        }

        // Last-resort guard: an email under either key is reported as an exception and removed, so
        // the bundle never carries it.
        if (bundle.get("user_email") != null || bundle.get("userEmail") != null) {
            AnalyticsClient.logException(IllegalArgumentException(SAFETY_NET_MESSAGE))
            bundle.remove("user_email")
            bundle.remove("userEmail")
        }

        return bundle
    }

    open val fieldsToExclude: List<String> =
        listOf("id", "userEmail", "collectionTitle", "videoTitle", "searchQuery")

    /** Starts the integration's library; called once, off the main thread, after it is added. */
    open fun init() {}

    /**
     * These hooks are no-ops by default; an integration overrides only those it needs.
     */
    open fun reset() {}

    open fun updateSettings(siteConfiguration: SiteConfiguration) {}

    open fun registerPushToken(token: String) {}

    open fun identify(userId: String, ssoId: String?, email: String, name: String) {}

    companion object {
        const val SAFETY_NET_MESSAGE =
            "Personal info should not be sent to 3rd party libraries." +
                    "User email was removed before sending, but that should be done through " +
                    "fieldsToExclude."
    }
}
