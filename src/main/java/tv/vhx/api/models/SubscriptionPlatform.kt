package tv.vhx.api.models

/**
 * Where a subscription was bought, as the customer-subscription response names it.
 */
enum class SubscriptionPlatform(val platform: String) {
    /**
     * These strings must match the server's spelling exactly.
     */
    WEB("web"),
    API("api"),
    ANDROID("android")
}
