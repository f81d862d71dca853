package tv.vhx.api.analytics

import io.reactivex.Single
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.POST
import tv.vhx.api.RestClient
import tv.vhx.api.analytics.models.AnalyticsEvent
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.client.remote.interceptors.VimeoOttHeadersInterceptor
import tv.vhx.api.models.video.Video

/**
 * The first-party analytics endpoint.
 */
interface AnalyticsService {
    /**
     * POST {base}/v1/analytics with one event as a JSON object (the event's fields by their Kotlin
     * names: "type" is "platform" or "video", "event", "time", "siteId", "userId", "deviceId" …).
     * Any 2xx takes the event; anything else leaves it cached for the next try.
     */
    @POST("v1/analytics")
    fun sendAnalytics(@Body body: Map<String, @JvmSuppressWildcards Any?>): Single<ResponseBody>
}

/**
 * The analytics service on the API's base URL.
 */
fun createAnalyticsService(): AnalyticsService = Retrofit.Builder()
    .baseUrl(RestClient.v2BaseUrl)
    .client(
        OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .addInterceptor(VimeoOttHeadersInterceptor())
            .build()
    )
    .addConverterFactory(GsonConverterFactory.create())
    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
    .build()
    .create(AnalyticsService::class.java)

/**
 * The video the event is about, fetched (or taken from the cache) synchronously; null when the
 * event has no video or it cannot be had.
 */
fun AnalyticsEvent.videoFor(): Video? =
    videoId?.let { id -> runCatching { VimeoOTTApiClient.product().video(id).get().blockingGet() }.getOrNull() }
