package tv.vhx.ui.access

/** The signed-in user's subscription: none (or nobody signed in), active, or expired. */
enum class SubscriptionStatus {
    NONE,
    ACTIVE,
    EXPIRED
}
