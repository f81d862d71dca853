package tv.vhx.api.analytics

/**
 * The screens that analytics names; [value] is the name sent.
 */
enum class Screen(val value: String) {
    /**
     * These strings are what analytics receives, so renaming one changes the reported data. The
     * constant names can change freely. NONE is the only uppercase value and is sent as it stands.
     */
    NONE("NONE"),
    ACCOUNT_CREATION("account_creation"),
    BROWSE("browse"),
    COLLECTION_DETAIL("collection_detail"),
    CONCURRENT_LIMIT("concurrent_limit"),
    CONTACT_FORM("contact_form"),
    KNOWLEDGE_BASE("knowledge_base"),
    LEGAL_POLICIES_LINKS("legal_policies_links"),
    LOGIN("login"),
    LOGIN_EMAIL_SENT("login_email_sent"),
    METADATA_SEARCH("metadata_search"),
    PLAN_SELECTION("plan_selection"),
    RENEWAL_GATE("renewal_gate"),
    RETRY_REGISTRATION("retry_registration"),
    ROADBLOCK("roadblock"),
    SEARCH("search"),
    SETTINGS("settings"),
    SETTINGS_MANAGE_SUBSCRIPTION("settings_manage_subscription"),
    UNAVAILABLE_GEOBLOCKED("unavailable_geoblocked"),
    VIDEO_DETAIL("video_detail"),
    WELCOME_GATE("welcome_gate")
}

/**
 * The platform events; [value] is the event name sent.
 */
enum class PlatformEventType(val value: String) {
    /**
     * Like the screens, these strings are the event names sent, and Facebook maps ACCOUNT_CREATED
     * and SEARCH by them.
     */
    ACCOUNT_CREATED("account_created"),
    BROWSE("browse"),
    COMMUNICATIONS_CONFIRMATION_OPT_OUT("communications_confirmation_opt_out"),
    COMMUNICATIONS_CONFIRMATION_VIEW("communications_confirmation_view"),
    PURCHASE_SELECTED("purchase_selected"),
    REGISTRATION_COMPLETED("registration_completed"),
    RESTORE("restore"),
    SCREEN("screen"),
    SEARCH("search"),
    SEARCH_ITEM_SELECTED("search_item_selected"),
    SIGN_IN("sign_in"),
    SIGN_UP("sign_up"),
    SIGN_UP_STARTED("sign_up_started"),
    SUBSCRIBE_TAPPED("subscribe_tapped");

    /**
     * The screen an event always happens on, whatever screen the caller names, or null when the
     * caller's screen counts. Browsing starts from the welcome gate, or from the roadblock when
     * signed in.
     */
    fun fixedScreen(isLoggedIn: Boolean): Screen? = when (this) {
        // Example: a BROWSE event that a caller reports from SETTINGS is recorded on WELCOME_GATE
        // when signed out and on ROADBLOCK when signed in.
        BROWSE -> if (isLoggedIn) Screen.ROADBLOCK else Screen.WELCOME_GATE
        // These sign-up steps always count as account creation, whatever screen shows them.
        ACCOUNT_CREATED, SIGN_UP_STARTED, COMMUNICATIONS_CONFIRMATION_VIEW, COMMUNICATIONS_CONFIRMATION_OPT_OUT -> Screen.ACCOUNT_CREATION
        // Search events are always recorded on SEARCH, even when an item is selected from
        // elsewhere.
        SEARCH, SEARCH_ITEM_SELECTED -> Screen.SEARCH
        else -> null
    }
}

/** A screen shown, with the collection and video it showed. */
data class ScreenEvent(val screen: Screen, val collectionId: Long?, val videoId: Long?)

/** The ids of the video detail screen shown last. */
data class VideoDetailIdSet(val videoId: Long?, val collectionId: Long?, val productId: Long?)
