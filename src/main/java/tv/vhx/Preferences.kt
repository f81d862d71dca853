package tv.vhx

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.valrebex.player.core.TextTrack
import java.util.UUID
import tv.vhx.api.RestClient
import tv.vhx.api.models.Customer
import tv.vhx.api.models.authentication.OAuthToken
import tv.vhx.api.models.video.DownloadQuality
import tv.vhx.api.models.video.StreamQuality
import tv.vhx.billing.ReceiptData
import tv.vhx.extension.BooleanPreference
import tv.vhx.extension.Preference
import tv.vhx.ui.access.SubscriptionStatus
import tv.vhx.util.Branded

/**
 * The app's stored settings and session, kept in one SharedPreferences file. [clearAll] ends the
 * session (tokens, customer, purchases) and keeps the device's settings and the base URL.
 */
class Preferences private constructor(private val context: Context) {

    companion object {
        private const val FILE = "tv.vhx.preferences"

        private const val BASE_URL = "base_url"
        private const val PRIVATE_TOKEN = "private_oauth_token"
        private const val PUBLIC_TOKEN = "public_oauth_token"
        private const val CUSTOMER = "customer"
        private const val PREVIOUS_EMAIL = "previous_email"
        private const val RANDOM_DEVICE_ID = "random_device_id"
        private const val UNSENT_RECEIPT = "unsent_receipt_data"
        private const val UNSENT_PRODUCT_ID = "unsent_product_id"
        private const val UNLOCKED_TVODS = "unlocked_tvods"
        private const val TEXT_TRACK = "text_track_"
        private const val VIDEO_VIEWS = "video_views_"
        private const val USE_LIGHT_THEME = "use_light_theme"
        private const val STREAM_QUALITY = "stream_quality"
        private const val DOWNLOAD_QUALITY = "download_quality"
        private const val SUBSCRIPTION_STATUS = "subscription_status"
        private const val APP_REVIEW_VERSION = "app_review_version"
        private const val FORCE = "force_"
        internal const val FORCE_DISABLE_PASSWORD = "disable_password"
        internal const val FORCE_DISABLE_SIGN_UP = "disable_sign_up"
        internal const val FORCE_ZENDESK_OPT_OUT = "zendesk_opt_out"
        internal const val FORCE_DISABLE_WELCOME_GATE = "disable_welcome_gate"

        /** Device settings that outlive a sign-out. */
        private val KEPT_ON_SIGN_OUT = setOf(
                BASE_URL, RANDOM_DEVICE_ID, USE_LIGHT_THEME, STREAM_QUALITY, DOWNLOAD_QUALITY,
                APP_REVIEW_VERSION, "database_name", "receive_notifications", "hide_continue_watching",
                "autoplay", "continuous_playback", "background_audio", "loop_videos", "pip_mode_allowed",
                "sync_over_wifi_only", "detected_pip_error", "fail_subscription"
        )

        @Volatile
        private var current: Preferences? = null

        fun with(context: Context): Preferences {
            val appContext = context.applicationContext ?: context
            return current?.takeIf { it.context === appContext }
                    ?: Preferences(appContext).also { current = it }
        }
    }

    private val sharedPreferences: SharedPreferences = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
    private val gson = Gson()

    private fun flag(key: String) = BooleanPreference(context, FILE, key)

    private fun flag(key: String, default: Boolean) = Preference(context, FILE, key,
            valueReader = { it.getBoolean(key, default) },
            valueWriter = { editor, value -> editor.putBoolean(key, value) })

    private fun string(key: String) = Preference<String?>(context, FILE, key,
            valueReader = { it.getString(key, null) },
            valueWriter = { editor, value -> editor.putString(key, value) })

    private fun <T> json(key: String, type: Class<T>) = Preference<T?>(context, FILE, key,
            valueReader = { prefs -> prefs.getString(key, null)?.let { runCatching { gson.fromJson(it, type) }.getOrNull() } },
            valueWriter = { editor, value -> if (value == null) editor.remove(key) else editor.putString(key, gson.toJson(value)) })

    // Session

    var baseUrl: String by Preference(context, FILE, BASE_URL,
            isValueAcceptable = { it.isNotBlank() },
            valueReader = { it.getString(BASE_URL, null) ?: RestClient.PRODUCTION_SERVER },
            valueWriter = { editor, value -> editor.putString(BASE_URL, value.trimEnd('/')) })

    /** The signed-in customer's token; its refresh token renews it. */
    var privateOAuthToken: OAuthToken? by json(PRIVATE_TOKEN, OAuthToken::class.java)

    /** The client-credentials token used while nobody is signed in. */
    var publicOAuthToken: OAuthToken? by json(PUBLIC_TOKEN, OAuthToken::class.java)

    val priorityOAuthToken: OAuthToken?
        get() = privateOAuthToken ?: publicOAuthToken

    val isLoggedIn: Boolean
        get() = privateOAuthToken != null

    var customer: Customer? by json(CUSTOMER, Customer::class.java)

    val userEmail: String
        get() = customer?.email.orEmpty()

    val userName: String?
        get() = customer?.userName

    val userId: String?
        get() = customer?.id

    var previousEmail: String? by string(PREVIOUS_EMAIL)

    var ssoEnabled: Boolean by flag("sso_enabled")

    var isBrowsingEnabled: Boolean by flag("browsing_enabled")

    var statusUrl: String? by string("status_url")

    var databaseName: String? by string("database_name")

    /** A random id made once per install, for when the device has no other id to give. */
    val randomDeviceId: String
        @Synchronized get() = sharedPreferences.getString(RANDOM_DEVICE_ID, null)
                ?: UUID.randomUUID().toString().also { sharedPreferences.edit().putString(RANDOM_DEVICE_ID, it).apply() }

    // Subscription

    var subscriptionEmail: String? by string("subscription_email")

    var subscriptionName: String? by string("subscription_name")

    var subscriptionPlatform: String? by string("subscription_platform")

    var subscriptionStatus: SubscriptionStatus
        get() = sharedPreferences.getString(SUBSCRIPTION_STATUS, null)
                ?.let { name -> SubscriptionStatus.values().firstOrNull { it.name == name } }
                ?: SubscriptionStatus.NONE
        set(value) = sharedPreferences.edit().putString(SUBSCRIPTION_STATUS, value.name).apply()

    var marketingOptInDefault: Boolean by flag("marketing_opt_in_default")

    /** QA: the association error every receipt association is forced to fail with. */
    var failSubscription: String? by string("fail_subscription")

    val unsentReceiptData: ReceiptData?
        get() = sharedPreferences.getString(UNSENT_RECEIPT, null)
                ?.let { runCatching { gson.fromJson(it, ReceiptData::class.java) }.getOrNull() }

    val unsentProductId: Long?
        get() = if (sharedPreferences.contains(UNSENT_PRODUCT_ID)) sharedPreferences.getLong(UNSENT_PRODUCT_ID, 0) else null

    /** Keeps a purchase receipt that is not yet associated with the customer, with its product. */
    fun setUnsentReceiptData(receiptData: ReceiptData?, productId: Long?) {
        sharedPreferences.edit().apply {
            if (receiptData == null) remove(UNSENT_RECEIPT) else putString(UNSENT_RECEIPT, gson.toJson(receiptData))
            if (productId == null) remove(UNSENT_PRODUCT_ID) else putLong(UNSENT_PRODUCT_ID, productId)
        }.apply()
    }

    // TVOD access

    private val unlockedTvods: Set<String>
        get() = sharedPreferences.getStringSet(UNLOCKED_TVODS, null).orEmpty()

    fun isUnlocked(tvodId: Long): Boolean = tvodId.toString() in unlockedTvods

    fun setUnlockedTvods(tvodIds: List<Long>) {
        sharedPreferences.edit().putStringSet(UNLOCKED_TVODS, tvodIds.map { it.toString() }.toSet()).apply()
    }

    fun setTvodAccess(tvodId: Long, hasAccess: Boolean) {
        val tvods = if (hasAccess) unlockedTvods + tvodId.toString() else unlockedTvods - tvodId.toString()
        sharedPreferences.edit().putStringSet(UNLOCKED_TVODS, tvods).apply()
    }

    fun hasUnlockedTvods(): Boolean = unlockedTvods.isNotEmpty()

    fun unlockedTvodCount(): Int = unlockedTvods.size

    // Playback

    var receiveNotifications: Boolean by flag("receive_notifications", true)

    /** Unset, the site's default theme applies. */
    var useLightTheme: Boolean
        get() = sharedPreferences.getBoolean(USE_LIGHT_THEME, Branded.isLightThemeDefault)
        set(value) = sharedPreferences.edit().putBoolean(USE_LIGHT_THEME, value).apply()

    var hideContinueWatching: Boolean by flag("hide_continue_watching")

    var autoplay: Boolean by flag("autoplay", true)

    var continuousPlayback: Boolean by flag("continuous_playback", true)

    var backgroundAudio: Boolean by flag("background_audio")

    var loopVideos: Boolean by flag("loop_videos")

    var isPipModeAllowed: Boolean by flag("pip_mode_allowed", true)

    var detectedPipError: Boolean by flag("detected_pip_error")

    var syncOverWifiOnly: Boolean by flag("sync_over_wifi_only", true)

    var streamQuality: StreamQuality
        get() = enumValue(STREAM_QUALITY, StreamQuality.values())
        set(value) = sharedPreferences.edit().putString(STREAM_QUALITY, value.name).apply()

    var downloadQuality: DownloadQuality
        get() = enumValue(DOWNLOAD_QUALITY, DownloadQuality.values())
        set(value) = sharedPreferences.edit().putString(DOWNLOAD_QUALITY, value.name).apply()

    private fun <E : Enum<E>> enumValue(key: String, values: Array<E>): E =
            sharedPreferences.getString(key, null)?.let { name -> values.firstOrNull { it.name == name } } ?: values.first()

    /**
     * The track chosen for [videoId]: none when subtitles were turned off for it, else the chosen
     * track if the video still has it, else [default].
     */
    fun getTextTrackId(videoId: Long?, textTracks: List<TextTrack>?, default: TextTrack?): String? {
        val stored = videoId?.let { sharedPreferences.getString(TEXT_TRACK + it, null) } ?: return default?.id
        if (stored.isEmpty()) return null
        return textTracks?.firstOrNull { it.id == stored }?.id ?: default?.id
    }

    /** A null [trackId] stores that subtitles are off for [videoId]. */
    fun setTextTrackId(videoId: Long?, trackId: String?) {
        videoId ?: return
        sharedPreferences.edit().putString(TEXT_TRACK + videoId, trackId.orEmpty()).apply()
    }

    fun increaseVideoViews(videoId: Long) {
        val key = VIDEO_VIEWS + videoId
        sharedPreferences.edit().putInt(key, sharedPreferences.getInt(key, 0) + 1).apply()
    }

    // App

    /** The app version for which the review prompt was answered. */
    val appReviewVersion: String?
        get() = sharedPreferences.getString(APP_REVIEW_VERSION, null)

    fun saveAppReviewVersion() {
        sharedPreferences.edit().putString(APP_REVIEW_VERSION, VHXApplication.versionName).apply()
    }

    fun clearTheme() {
        sharedPreferences.edit().remove(USE_LIGHT_THEME).apply()
    }

    /** Stores the defaults of values not set yet, so every reader and the settings screen agree. */
    fun updatePreferenceValues() {
        randomDeviceId
        sharedPreferences.edit().apply {
            if (!sharedPreferences.contains(STREAM_QUALITY)) putString(STREAM_QUALITY, streamQuality.name)
            if (!sharedPreferences.contains(DOWNLOAD_QUALITY)) putString(DOWNLOAD_QUALITY, downloadQuality.name)
        }.apply()
    }

    /** Ends the session: everything but the device's settings and the base URL is removed. */
    fun clearAll() {
        sharedPreferences.edit().apply {
            sharedPreferences.all.keys
                    .filterNot { it in KEPT_ON_SIGN_OUT || it.startsWith(FORCE) }
                    .forEach { remove(it) }
        }.commit()
    }

    // QA overrides of the site's configuration, read by Branded

    internal fun forcedValue(name: String): Boolean? =
            if (sharedPreferences.contains(FORCE + name)) sharedPreferences.getBoolean(FORCE + name, false) else null

    private fun force(name: String, value: Boolean) {
        sharedPreferences.edit().putBoolean(FORCE + name, value).commit()
    }

    fun forceDisablePassword(disable: Boolean) = force(FORCE_DISABLE_PASSWORD, disable)

    fun forceDisableSignUp(disable: Boolean) = force(FORCE_DISABLE_SIGN_UP, disable)

    fun forceZendeskOptOut(optOut: Boolean) = force(FORCE_ZENDESK_OPT_OUT, optOut)

    fun forceDisableWelcomeGate(disable: Boolean) = force(FORCE_DISABLE_WELCOME_GATE, disable)
}
