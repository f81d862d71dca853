package tv.vhx

/**
 * Build constants. No build step generates this class here.
 */
object BuildConfig {
    /** Base64 "user:password" of HTTP basic auth for the API; empty, the API takes OAuth tokens only. */
    const val AUTH_BASIC: String = ""
}
