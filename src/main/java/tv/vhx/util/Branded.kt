/*
 * Every member reads its resource again at each call through the application context, so nothing
 * is cached and a changed forced preference applies on the next read. Optional strings turn blank
 * resources into null. The subscription set keeps only the ids that are present. Four feature
 * flags consult the preferences first through forcedFlag, and the other flags come straight from
 * the resources.
 */
package tv.vhx.util

import androidx.annotation.BoolRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import tv.vhx.Preferences
import tv.vhx.R
import tv.vhx.VHXApplication

/**
 * The site's configuration, read from res/values/branded.xml. The QA settings may force some
 * flags; a forced value wins over the resource.
 */
object Branded {

    private val context get() = VHXApplication.context

    private fun string(@StringRes id: Int): String = context.getString(id)

    /**
     * Blank means unset: a resource of only whitespace gives null, the same as one with no text.
     */
    private fun optionalString(@StringRes id: Int): String? = string(id).takeIf { it.isNotBlank() }

    private fun flag(@BoolRes id: Int): Boolean = context.resources.getBoolean(id)

    /**
     * A null from forcedValue means nothing is forced, so the resource flag is used. A forced
     * false wins over a true resource.
     */
    private fun forcedFlag(name: String, @BoolRes id: Int): Boolean =
            VHXApplication.preferences.forcedValue(name) ?: flag(id)

    // Identity

    val siteId: Int get() = context.resources.getInteger(R.integer.branded_site_id)

    /**
     * The resource must hold a whole number that fits a Long; toLong throws NumberFormatException
     * on any other text.
     */
    val productId: Long get() = string(R.string.branded_product_id).toLong()

    val platformId: Int get() = context.resources.getInteger(R.integer.branded_platform_id)

    /** The app's package, as the stores know it. */
    val appId: String get() = context.packageName

    val appName: String get() = string(R.string.appName)

    val ottVersion: String get() = string(R.string.branded_ott_version)

    val siteDomain: String get() = string(R.string.branded_site_domain)

    val supportEmail: String get() = string(R.string.branded_support_email)

    val helpUrl: String get() = string(R.string.branded_help_url)

    fun getTermsOfServiceUrl(): String = string(R.string.branded_terms_of_service_url)

    fun getPrivacyPolicyUrl(): String = string(R.string.branded_privacy_policy_url)

    fun getSubdomain(): String = string(R.string.branded_subdomain)

    fun getOauthClientId(): String = string(R.string.branded_oauth_client_id)

    fun getOauthClientSecret(): String = string(R.string.branded_oauth_client_secret)

    // Store products

    val monthlySubscriptionId: String? get() = optionalString(R.string.branded_monthly_subscription_id)

    val yearlySubscriptionId: String? get() = optionalString(R.string.branded_yearly_subscription_id)

    val amazonParentSubscriptionId: String? get() = optionalString(R.string.branded_amazon_parent_subscription_id)

    /**
     * Only the ids that are set are kept. With just the monthly id set, the result has one
     * element; with neither set, it is empty.
     */
    val subscriptionIds: Set<String> get() = setOfNotNull(monthlySubscriptionId, yearlySubscriptionId)

    // Third parties

    val branchKey: String? get() = optionalString(R.string.branded_branch_key)

    val facebookAppId: String? get() = optionalString(R.string.branded_facebook_app_id)

    val segmentWriteKey: String? get() = optionalString(R.string.branded_segment_write_key)

    /**
     * Text that is not a whole number, e.g. "abc", gives null, the same as an unset resource.
     */
    val segmentHeartbeatFrequency: Int? get() = optionalString(R.string.branded_segment_heartbeat_frequency)?.toIntOrNull()

    /**
     * Kotlin's toBoolean is true only for "true" in any letter case, so "yes" gives false, while a
     * blank resource gives null.
     */
    val segmentSendUserId: Boolean? get() = optionalString(R.string.branded_segment_send_user_id)?.toBoolean()

    fun getVastUrl(): String? = optionalString(R.string.branded_vast_url)

    // Features

    fun isPaid(): Boolean = flag(R.bool.branded_is_paid)

    /**
     * Both come from one resource, so exactly one of isPaid and isFree is true.
     */
    fun isFree(): Boolean = !isPaid()

    val freeTrial: Boolean get() = flag(R.bool.branded_free_trial)

    val madeForKids: Boolean get() = flag(R.bool.branded_made_for_kids)

    /**
     * With the QA preference forced, its value is returned even when the resource says otherwise.
     */
    val disableWelcomeGate: Boolean
        get() = forcedFlag(Preferences.FORCE_DISABLE_WELCOME_GATE, R.bool.branded_disable_welcome_gate)

    val disableSignUp: Boolean
        get() = forcedFlag(Preferences.FORCE_DISABLE_SIGN_UP, R.bool.branded_disable_sign_up)

    val disablePassword: Boolean
        get() = forcedFlag(Preferences.FORCE_DISABLE_PASSWORD, R.bool.branded_disable_password)

    val zendeskOptOut: Boolean
        get() = forcedFlag(Preferences.FORCE_ZENDESK_OPT_OUT, R.bool.branded_zendesk_opt_out)

    val enableThemeSwitch: Boolean get() = flag(R.bool.branded_enable_theme_switch)

    val isLightThemeDefault: Boolean get() = flag(R.bool.branded_light_theme_default)

    val enableLoopPlaybackUi: Boolean get() = flag(R.bool.branded_enable_loop_playback_ui)

    val enableAnalyticsTools: Boolean get() = flag(R.bool.branded_enable_analytics_tools)

    val hasRestoreButton: Boolean get() = flag(R.bool.branded_has_restore_button)

    // Colours

    val focusColor: Int get() = ContextCompat.getColor(context, R.color.branded_focus_color)

    val progressBarColor: Int get() = ContextCompat.getColor(context, R.color.branded_progress_bar_color)

    fun getTvIasGateTextColor(): Int = ContextCompat.getColor(context, R.color.branded_tv_ias_gate_text_color)
}
