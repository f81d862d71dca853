/*
 * Builds this app's HTTP layer as a singleton: three OkHttp clients, a Gson with extra
 * deserializers, and Retrofit service interfaces bound to a base URL taken from TEST_URL or stored
 * preferences. The init block creates the clients and Gson first, then calls initServices, because
 * the Retrofit builders need Gson; reset later cancels in-flight calls and rebuilds the services
 * against whatever base URL is current. Token refresh shares the object's monitor with the service
 * getters and reset, runs synchronously, and writes new tokens back to preferences. Small helpers
 * rewrite the base URL's host to reach v2, auth and branded subdomain endpoints.
 */
package tv.vhx.api

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valrebex.player.ott.api.InterfaceTypeAdapter
import com.valrebex.player.ott.api.OttApiClient
import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.Thumbnails
import com.valrebex.player.ott.models.video.OttPlayState
import com.valrebex.player.ott.models.video.OttVideo
import com.valrebex.player.ott.models.video.metadata.ReleaseDate
import com.valrebex.player.ott.models.video.metadata.Tag
import com.valrebex.player.ott.tls.EnableTls12
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.lang.reflect.Type
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit
import okhttp3.ConnectionPool
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import tv.vhx.EspressoIdlingResource
import tv.vhx.VHXApplication
import tv.vhx.api.client.remote.interceptors.RetryInterceptor
import tv.vhx.api.client.remote.interceptors.VimeoOttHeadersInterceptor
import tv.vhx.api.models.ExtraFile
import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.Product
import tv.vhx.api.models.ThumbnailsImp
import tv.vhx.api.models.authentication.AuthenticationResponse
import tv.vhx.api.models.authentication.OAuthToken
import tv.vhx.api.models.authentication.OAuthTokenRequestInfo
import tv.vhx.api.models.collection.CollectionType
import tv.vhx.api.models.collection.ThumbnailType
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.playstate.PlayState
import tv.vhx.util.Branded
import tv.vhx.util.download.manager.Exceptions

object RestClient {
    const val LOCATION_HEADER = "Location"

    const val QA_SERVER = "https://api.vhxqa%d.com"
    const val PRODUCTION_SERVER = "https://api.vhx.tv"
    private const val PRODUCTION_V2_SERVER = "https://api.vhx.com"
    private const val SIGN_UP_PATH = "/v1/sign_up"
    private const val AUTHENTICATE_PATH = "/v1/oauth/token"
    private const val AUTHENTICATE_WITH_LINK_PATH = "/login"

    /**
     * Used for both the connect and read timeouts of every client built by newOkHttpClientBuilder.
     */
    private const val TIME_OUT_IN_SECONDS = 20
    private val publicClient: OkHttpClient
    private val defaultClient: OkHttpClient
    private val redirectClient: OkHttpClient
    /**
     * Seeded in init when the stored private refresh token equals INVALID_REFRESH_TOKEN; exposed
     * read-only through invalidRefreshTokenLiveData.
     */
    internal val mutableInvalidRefreshTokenLiveData: MutableLiveData<String?>
    val invalidRefreshTokenLiveData: LiveData<String?>
    val gson: Gson

    /**
     * Getter synchronized on the object monitor, like reset and refreshToken, so a reader waits
     * while reset swaps in new service instances.
     */
    @get:Synchronized
    lateinit var apiServices: ApiServices
        private set

    @get:Synchronized
    lateinit var apiServicesV2: ApiServicesV2
        private set

    @get:Synchronized
    lateinit var publicApiServices: PublicApiServices
        private set
    /**
     * Overrides the preference base URL when non-null, but services only pick it up on init or
     * reset.
     */
    var TEST_URL: String? = null

    enum class Scope {
        DEFAULT,
        PUBLIC,
    }

    val clientCredentials: Map<String, String> by lazy {
        ClientCredentials()
    }

    val v2BaseUrl: String
        get() = baseUrl.replace(PRODUCTION_SERVER, PRODUCTION_V2_SERVER)
            .replaceFirst("https://api.vhxqa(.).com".toRegex(), "https://api.qa$1.vhxqa.com")

    /**
     * Recomputed on every access, so a changed preference or TEST_URL affects later URL helpers
     * immediately.
     */
    private val baseUrl: String
        get() {
            if (TEST_URL != null) {
                return TEST_URL!!
            }

            return VHXApplication.preferences.baseUrl
        }

    /**
     * ApiServices and ApiServicesV2 share defaultClient and differ only in base URL;
     * PublicApiServices uses publicClient with its own OAuth interceptor.
     */
    private fun initServices() {
        apiServices = retrofitFor(baseUrl, defaultClient).create(ApiServices::class.java)
        apiServicesV2 = retrofitFor(v2BaseUrl, defaultClient).create(ApiServicesV2::class.java)
        publicApiServices = retrofitFor(baseUrl, publicClient).create(PublicApiServices::class.java)
    }

    init {
        // Interceptors run in the order added: the header interceptor from the builder, then
        // OAuth, then retry.
        publicClient = newOkHttpClientBuilder()
            .addInterceptor(newPublicOauthInterceptor())
            .addInterceptor(RetryInterceptor())
            .build()
            .also {
                EspressoIdlingResource.registerHttpClient("PublicRestClient", it)
            }

        defaultClient = newOkHttpClientBuilder()
            .addInterceptor(newDefaultOauthInterceptor())
            .addInterceptor(RetryInterceptor())
            .build()
            .also {
                EspressoIdlingResource.registerHttpClient("DefaultRestClient", it)
            }

        // No RetryInterceptor here, and redirects stay unfollowed so callers can read the Location
        // header of a 3xx response.
        redirectClient = newOkHttpClientBuilder()
            .addInterceptor(newDefaultOauthInterceptor())
            .followRedirects(false)
            .build()
            .also {
                EspressoIdlingResource.registerHttpClient("RedirectRestClient", it)
            }

        // postValue delivers on the main thread later, so init can run on any thread and observers
        // still receive the seeded value.
        mutableInvalidRefreshTokenLiveData = MutableLiveData()
        if (VHXApplication.preferences.privateOAuthToken?.refreshToken == INVALID_REFRESH_TOKEN) {
            mutableInvalidRefreshTokenLiveData.postValue(INVALID_REFRESH_TOKEN)
        }
        invalidRefreshTokenLiveData = mutableInvalidRefreshTokenLiveData

        // Extends the shared OttApiClient Gson; list types are registered through anonymous
        // TypeToken subclasses so the generic element type survives erasure.
        gson = OttApiClient.gson.newBuilder()
            .registerTypeAdapter(ItemListPage::class.java, ItemListPageDeserializer())
            .registerTypeAdapter(object : TypeToken<List<Product?>?>() {}.type, ProductsDeserializer())
            .registerTypeAdapter(object : TypeToken<MutableList<Item?>?>() {}.type, ItemsDeserializer())
            .registerTypeAdapter(object : TypeToken<List<ReleaseDate>>() {}.type, ReleaseDatesDeserializer())
            .registerTypeAdapter(Tag::class.java, MetadataTagDeserializer())
            .registerTypeAdapter(CollectionType::class.java, CollectionTypeDeserializer())
            .registerTypeAdapter(ThumbnailType::class.java, ThumbnailTypeDeserializer())
            .registerTypeAdapter(OttVideo::class.java, InterfaceTypeAdapter(Video::class.java))
            .registerTypeAdapter(Thumbnails::class.java, InterfaceTypeAdapter(ThumbnailsImp::class.java))
            .registerTypeAdapter(OttPlayState::class.java, InterfaceTypeAdapter(PlayState::class.java))
            .create()

        // Must stay after the Gson assignment, since retrofitFor reads gson.
        initServices()
    }

    /**
     * Only the services are rebuilt; the three clients and their interceptors are reused after
     * their queued and running calls are cancelled.
     */
    @Synchronized
    fun reset() {
        publicClient.dispatcher.cancelAll()
        defaultClient.dispatcher.cancelAll()
        redirectClient.dispatcher.cancelAll()

        initServices()
    }

    /**
     * Resolves a download URL with a HEAD request: the non-redirecting client returns the redirect
     * itself, and its Location header is the result. A missing header fails the Single with
     * ExtraDownloadFailedException; the response is closed by use, and the work runs on the io
     * scheduler.
     */
    fun getExtraDownloadUrl(extraFile: ExtraFile): Single<String> {
        return Single.fromCallable {
            val request = Request.Builder()
                .url(extraFile.downloadUrl)
                .head()
                .build()

            redirectClient.newCall(request)
                .execute()
                .use { it.header(LOCATION_HEADER) } ?: throw Exceptions.ExtraDownloadFailedException(extraFile.id)
        }.subscribeOn(Schedulers.io())
    }

    private fun newOkHttpClientBuilder(): OkHttpClient.Builder {
        // Zero idle connections means no connection is kept for reuse after a call completes, so
        // the five-minute keep-alive has nothing to hold.
        val poolSize = 0

        val clientBuilder = OkHttpClient.Builder()
            .connectionPool(ConnectionPool(poolSize, 5, TimeUnit.MINUTES))
            .connectTimeout(TIME_OUT_IN_SECONDS.toLong(), TimeUnit.SECONDS)
            .readTimeout(TIME_OUT_IN_SECONDS.toLong(), TimeUnit.SECONDS)
            .addInterceptor(VimeoOttHeadersInterceptor())

        EnableTls12.onPreApi22(clientBuilder)

        return clientBuilder
    }

    /**
     * The call adapter subscribes each service call on the io scheduler unless the caller chooses
     * otherwise.
     */
    private fun retrofitFor(baseUrl: String, client: OkHttpClient): Retrofit {
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
            .client(client)
            .build()
    }

    private fun newDefaultOauthInterceptor(): DefaultOauthInterceptor {
        return DefaultOauthInterceptor()
    }

    private fun newPublicOauthInterceptor(): PublicOauthInterceptor {
        return PublicOauthInterceptor()
    }

    fun createCustomer(requestBody: RequestBody?): Completable {
        return publicApiServices.createCustomer(getAuthUrl(SIGN_UP_PATH), requestBody)
    }

    fun authenticateWithLink(requestBody: RequestBody?): Single<AuthenticationResponse.Result> {
        return publicApiServices.authenticateWithLink(getSubDomainUrl(AUTHENTICATE_WITH_LINK_PATH), requestBody)
            .map {
                it.result
            }
    }

    /**
     * Wraps the token response in Result.Authenticated so both login paths share one result type.
     */
    fun authenticate(requestBody: RequestBody?): Single<AuthenticationResponse.Result> {
        return publicApiServices.authenticate(getAuthUrl(AUTHENTICATE_PATH), requestBody)
            .map {
                AuthenticationResponse.Result.Authenticated(it)
            }
    }

    fun getSubDomainUrl(withPath: String): String {
        return baseUrl.replace("api", Branded.getSubdomain()) + withPath
    }

    private fun getAuthUrl(withPath: String): String {
        var baseUrl = baseUrl.replace("api.vhx.tv", "auth.vhx.com")
        baseUrl = baseUrl.replaceFirst("api.vhx(qa[0-9]).com".toRegex(), "auth.$1.vhxqa.com")

        return baseUrl + withPath
    }

    @Synchronized
    fun refreshDefaultToken(invalidToken: OAuthToken?): OAuthToken? {
        return refreshToken(Scope.DEFAULT, invalidToken)
    }

    // About Scopes:
    // The stored tokens are divided by scope (DEFAULT, PUBLIC),
    // and they have to be refreshed separately.
    // Therefore, we are using the scope keys for retrieving and storing the paired tokens.
    @Synchronized
    internal fun refreshToken(scope: Scope, invalidToken: OAuthToken?): OAuthToken? {
        // DEFAULT reads priorityOAuthToken while every other scope reads the public token; this is
        // both the comparison target and the fallback return value.
        val priorityOAuthToken = when (scope) {
            Scope.DEFAULT -> VHXApplication.preferences.priorityOAuthToken
            else -> VHXApplication.preferences.publicOAuthToken
        }
        // If the caller's failed token no longer matches the stored one, another caller already
        // refreshed it, so the stored token is returned without a network call. A null
        // invalidToken always triggers a fetch.
        if (invalidToken != null && invalidToken.accessToken != priorityOAuthToken?.accessToken) {
            return priorityOAuthToken // Another token must be valid now, so we'll just return that one...
        } else {
            try {
                val tokenRequestInfo = getTokenRequestInfo(scope)
                val json = tokenRequestInfo.toJsonFormat()
                val jsonBody = json.toByteArray(Charset.forName("UTF-8"))
                val requestBody = jsonBody.toRequestBody("application/json".toMediaTypeOrNull())

                // Executes synchronously on the calling thread while holding the monitor, so
                // service getters and reset block until the request finishes or times out.
                val token = publicApiServices.fetchOAuthToken(requestBody).execute().body()

                // A null body leaves preferences untouched and falls through to returning
                // priorityOAuthToken.
                if (token != null) {
                    // We'll only save non-null tokens for the appropriate scope so that
                    // we always have a valid token for the given scope.
                    when (tokenRequestInfo) {
                        is OAuthTokenRequestInfo.RefreshTokenRequestInfo -> {
                            VHXApplication.preferences.privateOAuthToken = token
                        }
                        else -> {
                            VHXApplication.preferences.publicOAuthToken = token
                        }
                    }

                    return token
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return priorityOAuthToken // Couldn't generate new token, so we'll return the same one we have...
        }
    }

    /**
     * A refresh-token grant is only used for DEFAULT when a private refresh token exists; every
     * other case requests a public client-credentials token.
     */
    private fun getTokenRequestInfo(scope: Scope): OAuthTokenRequestInfo {
        val refreshToken = VHXApplication.preferences.privateOAuthToken?.refreshToken
        return if (scope == Scope.DEFAULT && refreshToken != null) {
            OAuthTokenRequestInfo.RefreshTokenRequestInfo(
                Branded.getOauthClientId(),
                Branded.getOauthClientSecret(),
                refreshToken
            )
        } else {
            OAuthTokenRequestInfo.PublicTokenRequestInfo(
                Branded.getOauthClientId(),
                Branded.getOauthClientSecret()
            )
        }
    }

    /**
     * The reified T is captured by the anonymous TypeToken subclass, so the returned Type keeps
     * its element type at runtime.
     */
    private inline fun <reified T> typeForList(): Type {
        return object : TypeToken<MutableList<T>>() {}.type
    }
}
