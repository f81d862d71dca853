/*
 * Runs as a Boolean callback but never reads its argument. It rewrites both the private and the
 * public stored token, keeping type, expiry and scope. PreferenceInvalidateTokenCheck then detects
 * the result through the private refresh token only.
 */
package tv.vhx.tv.home.settings

import tv.vhx.VHXApplication
import tv.vhx.api.models.authentication.OAuthToken

// Replaces the access and refresh tokens of the stored tokens with an invalid test marker.
internal object PreferenceInvalidateTokenApply : (Boolean) -> Unit {

    override fun invoke(value: Boolean) {

        // With ?.run, a stored null token stays null. Otherwise a new token is built from the old
        // one's fields and written back.
        VHXApplication.preferences.privateOAuthToken = VHXApplication.preferences.privateOAuthToken?.run {
            OAuthToken(
                    accessToken = "invalid_token_test",
                    tokenType = tokenType,
                    expiresIn = expiresIn,
                    refreshToken = "invalid_token_test",
                    scope = scope
            )
        }

        // The public token gets the same rewrite, though the check never looks at it.
        VHXApplication.preferences.publicOAuthToken = VHXApplication.preferences.publicOAuthToken?.run {
            OAuthToken(
                    accessToken = "invalid_token_test",
                    tokenType = tokenType,
                    expiresIn = expiresIn,
                    refreshToken = "invalid_token_test",
                    scope = scope
            )
        }

    }

}
