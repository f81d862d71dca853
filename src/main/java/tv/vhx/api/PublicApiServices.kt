package tv.vhx.api

import io.reactivex.Completable
import io.reactivex.Single
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Url
import tv.vhx.api.models.authentication.AuthenticationResponse
import tv.vhx.api.models.authentication.OAuthToken
import tv.vhx.api.models.subscription.CustomerWithOAuth
import tv.vhx.util.SiteConfiguration

/** Calls made with the app's public (client-credentials) token, before or without a sign-in. */
interface PublicApiServices {
    /**
     * Completes on any 2xx answer and ignores its body; any other status errors the Completable.
     */
    @POST
    fun createCustomer(@Url url: String, @Body body: RequestBody?): Completable

    /** Sends a magic link to the e-mail of the body; the answer says where to poll for its activation. */
    @POST
    fun authenticateWithLink(@Url url: String, @Body body: RequestBody?): Single<AuthenticationResponse>

    /** Polls a magic link's status URL: MagicLink while it waits, Authenticated once it is opened. */
    @GET
    fun magicLinkStatus(@Url statusUrl: String): Single<AuthenticationResponse>

    /**
     * Sent without the authorization header, since this call is what yields a token.
     */
    @Headers(NO_AUTHORIZATION)
    @POST
    fun authenticate(@Url url: String, @Body body: RequestBody?): Single<OAuthToken>

    /**
     * A plain Call rather than an Rx type, so it can be run synchronously with execute() as well
     * as enqueued.
     */
    @Headers(NO_AUTHORIZATION)
    @POST("v1/oauth/token")
    fun fetchOAuthToken(@Body body: RequestBody): Call<OAuthToken>

    /**
     * Gives back the raw body unparsed; a non-2xx answer errors the Single.
     */
    @POST("v1/customers/{userId}/receipts")
    fun associateReceipt(@Path("userId") userId: String, @Body body: RequestBody): Single<ResponseBody>

    /** The customer a store receipt belongs to, with a token for them; 404 when there is none. */
    @POST("v1/customers/find_by_receipt")
    fun findCustomer(@Body body: RequestBody): Single<CustomerWithOAuth>

    /**
     * Made with the public token, so the site configuration can load before any sign-in.
     */
    @GET("v1/sites/{siteId}/configuration")
    fun siteConfiguration(@Path("siteId") siteId: String): Single<SiteConfiguration>
}
