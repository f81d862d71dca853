package tv.vhx.api.client.remote

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody
import okhttp3.ResponseBody.Companion.toResponseBody
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.client.remote.interceptors.VimeoOttHeadersInterceptor
import tv.vhx.api.models.subscription.CustomerWithOAuth
import tv.vhx.api.models.tvod.Tvod
import tv.vhx.billing.BillingViewModel
import tv.vhx.tvod.TvodManager
import tv.vhx.ui.access.SubscriptionStatus
import tv.vhx.ui.access.TvodAccessInfo
import tv.vhx.util.Branded
import tv.vhx.util.SiteConfiguration

/**
 * What the signed-in user may watch (subscription, unlocked TVOD products), the site's
 * configuration, and the ends of a session (token revocation).
 */
object AccessApiClient {
    /**
     * How long the store gets to describe the SKUs before the access check gives up.
     */
    private const val STORE_PRODUCTS_TIMEOUT_SECONDS = 10L

    /** The customer a store receipt was found to belong to, while restoring a purchase. */
    val customerLiveData = MutableLiveData<CustomerWithOAuth?>()
    /**
     * Lazy, so the stored sign-in state is read on first use and not when the object loads.
     */
    private val authenticated by lazy { MutableLiveData(VHXApplication.preferences.isLoggedIn) }
    private val subscriptionStatus = MutableLiveData<SubscriptionStatus>()
    private val unlockedProductIds = MutableLiveData<List<Long>>()
    private val lastTvodAccess = MutableLiveData<TvodAccessInfo>()

    val subscriptionStatusLiveData: LiveData<SubscriptionStatus> get() = subscriptionStatus
    val unlockedProductIdsLiveData: LiveData<List<Long>> get() = unlockedProductIds
    val lastTvodAccessLiveData: LiveData<TvodAccessInfo> get() = lastTvodAccess

    fun getAuthenticatedLiveData(): LiveData<Boolean> = authenticated

    /** When the site configuration was last fetched (epoch ms), 0 before the first fetch. */
    @Volatile
    var lastConfigFetchTime: Long = 0
        private set

    /** Not tied to RestClient's clients, so that sign-out's reset() can't cancel a revocation. */
    private val revokeClient by lazy {
        OkHttpClient.Builder()
            .addInterceptor(VimeoOttHeadersInterceptor())
            .callTimeout(20, TimeUnit.SECONDS)
            .build()
    }

    /** Asks the server what the user may watch and publishes it; signed out, the status is NONE. */
    fun updateUserPermissions(): Single<SubscriptionStatus> {
        val preferences = VHXApplication.preferences
        // Signed out, no request is made and NONE is published at once.
        if (!preferences.isLoggedIn) {
            authenticated.postValue(false)
            subscriptionStatus.postValue(SubscriptionStatus.NONE)
            return Single.just(SubscriptionStatus.NONE)
        }
        val api = RestClient.apiServices
        // If any of the three calls fails, the Single fails and nothing below is stored or posted.
        return Single.zip(api.customer(), api.customerProducts(), api.unlockedProductIds(Branded.siteId.toString())) { customer, products, unlocked ->
            val signedIn = preferences.customer?.id != customer.id
            preferences.customer = customer
            // A new sign-in: the analytics tools learn who the user is.
            if (signedIn) AnalyticsClient.identify()
            preferences.subscriptionPlatform = products.getPlatform()
            val status = if (products.isSubscribed()) SubscriptionStatus.ACTIVE else SubscriptionStatus.EXPIRED
            preferences.subscriptionStatus = status
            // TvodManager gets the unlocked list before observers of the LiveData are told.
            TvodManager.setUnlockedTvodList(unlocked)
            // postValue because this runs on the network thread; observers get the values on the
            // main thread, and when posts come in quick succession only the last one arrives.
            authenticated.postValue(true)
            subscriptionStatus.postValue(status)
            unlockedProductIds.postValue(unlocked)
            status
        }
    }

    /** Fetches the site's configuration and hands it to the analytics integrations. */
    fun updateSiteConfig(): Single<SiteConfiguration> =
        RestClient.publicApiServices.siteConfiguration(Branded.siteId.toString()).doOnSuccess {
            // Set only on success; a failed fetch leaves the previous time.
            lastConfigFetchTime = System.currentTimeMillis()
            VHXApplication.preferences.ssoEnabled = it.ssoEnabled
            // When the response has no opt-in, the stored default is kept.
            it.marketingOptIn?.let { optIn -> VHXApplication.preferences.marketingOptInDefault = optIn.default }
            AnalyticsClient.updateIntegrationsSettings(it)
        }

    /**
     * Revokes the signed-in user's token. The token is read now, so the caller may clear the
     * session at once; the server authenticates the app by its client credentials.
     */
    fun revokeToken(): Single<ResponseBody> {
        val token = VHXApplication.preferences.privateOAuthToken
            ?: return Single.error(IllegalStateException("Nobody is signed in"))
        val body = FormBody.Builder().apply {
            // An absent access token is sent as an empty value.
            add("token", token.accessToken.orEmpty())
            token.refreshToken?.let { add("refresh_token", it) }
            // Client credentials go into the form body.
            RestClient.clientCredentials.forEach { (key, value) -> add(key, value) }
        }.build()
        // A base URL ending in '/' still gives a single slash before v1.
        val request = Request.Builder()
            .url((RestClient.TEST_URL ?: VHXApplication.preferences.baseUrl).trimEnd('/') + "/v1/oauth/revoke")
            .post(body)
            .build()
        // Nothing is sent until subscription; the blocking execute then runs on the io scheduler.
        return Single.fromCallable {
            revokeClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw IllegalStateException("Token revocation failed: ${response.code}")
                // The body is read in full and copied before use() closes the response.
                response.body!!.string().toResponseBody()
            }
        }.subscribeOn(Schedulers.io())
    }

    /** Signs the user's other devices out, which frees their streams. */
    fun revokeOtherDevicesToken(): Single<ResponseBody> = RestClient.apiServices.revokeOtherDevicesTokens()

    /**
     * Asks whether the user may watch the TVOD product and, if not, which store products buy or
     * rent it; the answer is published on [lastTvodAccessLiveData].
     */
    fun verifyTvodAccess(tvod: Tvod, billingViewModel: BillingViewModel) {
        // The result reaches callers only through lastTvodAccessLiveData.
        VimeoOTTRemoteApiClient.TvodRemoteApiClient.access(Branded.siteId.toString(), tvod.id)
            .flatMap { access ->
                val hasAccess = access.hasAccess == true
                TvodManager.setHasAccessFor(tvod.id, hasAccess)
                val skus = listOfNotNull(access.tvodSkus?.purchaseSku, access.tvodSkus?.rentalSku)
                // The store is not asked when access is granted or no SKU is given; the empty set
                // leaves buyInApp and rentInApp null.
                val storeProducts = if (hasAccess || skus.isEmpty()) Single.just(emptySet()) else
                    billingViewModel.requestInApps(skus).timeout(STORE_PRODUCTS_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                storeProducts.map { products ->
                    TvodAccessInfo(
                        productId = tvod.id,
                        hasAccess = hasAccess,
                        label = access.tvodSkus?.name,
                        buyInApp = products.firstOrNull { it.id == access.tvodSkus?.purchaseSku },
                        rentInApp = products.firstOrNull { it.id == access.tvodSkus?.rentalSku },
                        rentDurationInDays = tvod.rentalAccessPeriodInDays?.toInt() ?: 0,
                        loadError = null
                    )
                }
            }
            .onErrorReturn { TvodAccessInfo(productId = tvod.id, hasAccess = false, loadError = it) }
            .subscribe({ lastTvodAccess.postValue(it) }, {})
    }

    fun showSubscriptionExpiredMessage(activity: Activity) {
        // A finishing activity can't show a dialog.
        if (activity.isFinishing) return
        AlertDialog.Builder(activity)
            .setTitle(R.string.subscription_expired_title_text)
            .setMessage(R.string.subscription_expired_message_text)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    /** Forgets the signed-out user's access. */
    fun onSignOut() {
        customerLiveData.postValue(null)
        authenticated.postValue(false)
        subscriptionStatus.postValue(SubscriptionStatus.NONE)
        unlockedProductIds.postValue(emptyList())
        // Observers of lastTvodAccessLiveData receive null here.
        lastTvodAccess.postValue(null)
    }
}
