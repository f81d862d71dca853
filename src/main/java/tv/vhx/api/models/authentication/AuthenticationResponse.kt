package tv.vhx.api.models.authentication

import com.google.gson.annotations.SerializedName

/**
 * The answer to a sign-in by e-mail link. JSON `{"token": OAuthToken}` once the link was opened,
 * or `{"token": null, "status_url": …}` while a magic link was sent and waits to be opened; the
 * status URL is polled until the link is opened.
 */
class AuthenticationResponse(
    @SerializedName("token") val token: OAuthToken? = null,
    @SerializedName("status_url") val statusUrl: String? = null
) {

    /**
     * Any response without a token counts as MagicLink, even one with no status_url.
     */
    val result: Result
        get() = token?.let { Result.Authenticated(it) } ?: Result.MagicLink

    sealed class Result {
        class Authenticated(val token: OAuthToken) : Result()
        object MagicLink : Result()
    }
}
