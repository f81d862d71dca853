package tv.vhx.api.models.authentication

import com.google.gson.annotations.SerializedName
import org.json.JSONObject

/**
 * An OAuth 2 token. JSON `{"access_token", "token_type", "expires_in" (seconds), "refresh_token", "scope"}`.
 */
data class OAuthToken(
    @SerializedName("access_token") val accessToken: String? = null,
    @SerializedName("token_type") val tokenType: String? = null,
    @SerializedName("expires_in") val expiresIn: Long? = null,
    @SerializedName("refresh_token") val refreshToken: String? = null,
    @SerializedName("scope") val scope: String? = null
)

/**
 * The body of a token request: a refresh-token grant for the user's token, or a
 * client-credentials grant for the public one.
 */
sealed class OAuthTokenRequestInfo(val clientId: String, val clientSecret: String) {

    /**
     * Renews the signed-in user's token with its refresh token.
     */
    class RefreshTokenRequestInfo(clientId: String, clientSecret: String, val refreshToken: String) :
        OAuthTokenRequestInfo(clientId, clientSecret)

    /**
     * Gets the public token with the app's credentials alone.
     */
    class PublicTokenRequestInfo(clientId: String, clientSecret: String) :
        OAuthTokenRequestInfo(clientId, clientSecret)

    /**
     * `{"client_id", "client_secret", "grant_type": "refresh_token", "refresh_token"}` or
     * `{"client_id", "client_secret", "grant_type": "client_credentials"}`.
     */
    fun toJsonFormat(): String = JSONObject().apply {
        /**
         * Both grants carry the client credentials; only grant_type and refresh_token differ.
         */
        put("client_id", clientId)
        put("client_secret", clientSecret)
        when (this@OAuthTokenRequestInfo) {
            is RefreshTokenRequestInfo -> {
                put("grant_type", "refresh_token")
                // The refresh token is sent in the body.
                put("refresh_token", refreshToken)
            }
            is PublicTokenRequestInfo -> put("grant_type", "client_credentials")
        }
    }.toString()
}
