package tv.vhx.ui.access

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.models.authentication.AuthenticationResponse
import tv.vhx.api.models.authentication.OAuthToken
import tv.vhx.api.models.subscription.CustomerWithOAuth
import tv.vhx.api.models.subscription.NewUserSettings
import tv.vhx.api.models.subscription.UserAuthentication
import tv.vhx.billing.ReceiptData

/**
 * Signs the user in (password, magic link, SSO code, a restored purchase's customer) or up, for the
 * steps of one gate. A received token is stored as the user's; results arrive on the main thread.
 */
class AuthViewModel : ViewModel() {

    /** What the SSO screen returned, for the gate to exchange. */
    val ssoDataLiveData = MutableLiveData<SsoData>()

    /**
     * Read on each use, so it reflects the current preferences.
     */
    private val preferences get() = VHXApplication.preferences

    /** Signs the e-mail the user entered in with [password]. */
    fun authenticate(password: String): Single<AuthenticationResponse.Result> =
        authenticate(preferences.subscriptionEmail.orEmpty(), password).observeOn(AndroidSchedulers.mainThread())

    /**
     * Stays off the main thread, so createAccount can chain it and switch once at the end.
     */
    private fun authenticate(email: String, password: String): Single<AuthenticationResponse.Result> =
        RestClient.authenticate(tokenRequestBody("grant_type" to "password", "username" to email, "password" to password))
            .doOnSuccess(::signIn)

    /** Mails a sign-in link to the e-mail the user entered; its status URL is kept for [waitLinkActivation]. */
    fun requestMagicLink(): Single<AuthenticationResponse.Result> =
        RestClient.publicApiServices.authenticateWithLink(RestClient.getSubDomainUrl(MAGIC_LINK_PATH), jsonBody("email" to preferences.subscriptionEmail))
            .doOnSuccess { response -> response.statusUrl?.let { preferences.statusUrl = it } }
            .map { it.result }
            .doOnSuccess(::signIn)
            .observeOn(AndroidSchedulers.mainThread())

    /** Polls the link's status until it was opened, and signs in with the token it then gives. */
    fun waitLinkActivation(statusUrl: String, initialDelay: Long): Single<OAuthToken> =
        Observable.interval(initialDelay, LINK_STATUS_INTERVAL_MILLIS, TimeUnit.MILLISECONDS)
            .concatMapSingle { RestClient.publicApiServices.magicLinkStatus(statusUrl) }
            .filter { it.token != null }
            .map { it.token!! }
            .firstOrError()
            .doOnSuccess { preferences.privateOAuthToken = it }
            .observeOn(AndroidSchedulers.mainThread())

    /** Exchanges the SSO screen's authorization code for the user's token. */
    fun authenticateWithSso(ssoData: SsoData): Single<AuthenticationResponse.Result> =
        RestClient.authenticate(tokenRequestBody(
            "grant_type" to "authorization_code", "code" to ssoData.authCode,
            "redirect_uri" to ssoData.redirectUri, "code_verifier" to ssoData.codeVerifier
        )).doOnSuccess(::signIn).observeOn(AndroidSchedulers.mainThread())

    /** Creates the account, then signs it in. */
    fun createAccount(userAuthentication: UserAuthentication, newUserSettings: NewUserSettings): Completable =
        RestClient.createCustomer(jsonBody(
            "email" to userAuthentication.email, "password" to userAuthentication.password,
            "name" to newUserSettings.name, "marketing_opt_in" to newUserSettings.marketingOptIn
        ))
            .andThen(Single.defer { authenticate(userAuthentication.email, userAuthentication.password) })
            .ignoreElement()
            .observeOn(AndroidSchedulers.mainThread())

    /** The customer the store receipt belongs to, with a token to sign in as them; 404 when none. */
    fun findCustomer(receiptData: ReceiptData): Single<CustomerWithOAuth> =
        RestClient.publicApiServices.findCustomer(RestClient.gson.toJson(receiptData).toRequestBody(JSON))

    /**
     * Only the fields present are stored; a missing token or e-mail leaves the stored one.
     */
    fun signCustomerIn(customer: CustomerWithOAuth) {
        customer.token?.let { preferences.privateOAuthToken = it }
        customer.email?.let { preferences.subscriptionEmail = it }
    }

    /**
     * Only an Authenticated result stores a token; other results leave the user signed out.
     */
    private fun signIn(result: AuthenticationResponse.Result) {
        (result as? AuthenticationResponse.Result.Authenticated)?.let { preferences.privateOAuthToken = it.token }
    }

    /**
     * The client credentials go first; JSONObject keeps the last value for a key, so a pair in
     * values overrides a credential of the same name.
     */
    private fun tokenRequestBody(vararg values: Pair<String, Any?>): RequestBody =
        jsonBody(*(RestClient.clientCredentials.toList() + values).toTypedArray())

    /**
     * Null values are left out of the body rather than sent as null.
     */
    private fun jsonBody(vararg values: Pair<String, Any?>): RequestBody =
        JSONObject().apply { values.forEach { (key, value) -> if (value != null) put(key, value) } }.toString().toRequestBody(JSON)

    companion object {
        // Joined to the site's subdomain URL.
        private const val MAGIC_LINK_PATH = "/login"
        // After the initial delay the status is asked every 3 s; the first response with a token
        // ends the polling.
        private const val LINK_STATUS_INTERVAL_MILLIS = 3000L
        private val JSON = "application/json".toMediaType()
    }
}
