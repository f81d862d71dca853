package tv.vhx.ui.access

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationService
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.EndSessionRequest
import net.openid.appauth.ResponseTypeValues
import tv.vhx.VHXApplication
import tv.vhx.util.Branded

/** What the SSO sign-in screen returned: the authorization code, to exchange for a token. */
data class SsoData(val authCode: String?, val codeVerifier: String?, val redirectUri: String?)

/**
 * The code verifier and the same redirect URI must go with the code into the token exchange
 * (PKCE).
 */
fun getSsoData(authorizationResponse: AuthorizationResponse) = SsoData(
    authCode = authorizationResponse.authorizationCode,
    codeVerifier = authorizationResponse.request.codeVerifier,
    redirectUri = authorizationResponse.request.redirectUri.toString()
)

/**
 * Single sign-on through the site's OAuth authorization server (AppAuth): the sign-in screen and
 * the sign-out screen open in a browser, and return to the app through its redirect URI.
 */
object SsoManager {

    /** The request code HomeActivity starts the sign-out screen with. */
    const val SIGN_OUT_REQUEST_CODE = 550

    /**
     * Built again on each read from the current base URL. There is no registration endpoint, so it
     * is null.
     */
    private val configuration: AuthorizationServiceConfiguration
        get() {
            val base = Uri.parse(VHXApplication.preferences.baseUrl)
            return AuthorizationServiceConfiguration(
                base.buildUpon().appendEncodedPath("v1/sso/authorize").build(),
                base.buildUpon().appendEncodedPath("v1/oauth/token").build(),
                null,
                base.buildUpon().appendEncodedPath("v1/sso/logout").build()
            )
        }

    /**
     * The scheme is the app id, so the browser's redirect comes back to this app.
     */
    val redirectUri: Uri
        get() = Uri.parse("${Branded.appId}:/oauth2redirect")

    /** The intent of the sign-in screen, or null when no browser can show it. */
    fun launchSsoScreenIntent(context: Context?): Intent? {
        context ?: return null
        val request = AuthorizationRequest.Builder(configuration, Branded.getOauthClientId(), ResponseTypeValues.CODE, redirectUri).build()
        return withService(context) { it.getAuthorizationRequestIntent(request) }
    }

    /** The intent of the sign-out screen, or null when no browser can show it. */
    fun signOutIntent(activity: Activity): Intent? {
        val request = EndSessionRequest.Builder(configuration).setPostLogoutRedirectUri(redirectUri).build()
        return withService(activity) { it.getEndSessionRequestIntent(request) }
    }

    /** Runs [onSignedOut] when the sign-out screen has returned. */
    fun onActivityResult(requestCode: Int, onSignedOut: () -> Unit) {
        // Other request codes are ignored. The result is not read, so a sign-out screen that
        // returns without signing out still runs onSignedOut.
        if (requestCode == SIGN_OUT_REQUEST_CODE) {
            onSignedOut()
        }
    }

    private fun withService(context: Context, block: (AuthorizationService) -> Intent): Intent? {
        // Disposed in finally whether or not the intent was built. Only a missing browser becomes
        // null; other exceptions propagate.
        val service = AuthorizationService(context)
        return try {
            block(service)
        } catch (e: ActivityNotFoundException) {
            null
        } finally {
            service.dispose()
        }
    }
}
