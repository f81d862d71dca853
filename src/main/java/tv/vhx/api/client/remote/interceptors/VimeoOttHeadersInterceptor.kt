package tv.vhx.api.client.remote.interceptors

import android.os.Build
import okhttp3.Interceptor
import okhttp3.Response
import tv.vhx.VHXApplication
import tv.vhx.util.Branded
import tv.vhx.util.Device

/** Tells the server which app, site and device sends each request. */
class VimeoOttHeadersInterceptor : Interceptor {
    /**
     * header() replaces any value already set under the same name.
     */
    override fun intercept(chain: Interceptor.Chain): Response = chain.proceed(
        chain.request().newBuilder()
            .header(X_OTT_HEADER, getXOttHeaderValue())
            .header("User-Agent", getVimeoOttUserAgent())
            .build()
    )

    companion object {
        const val X_OTT_HEADER = "X-OTT-Agent"

        /** e.g. "android site/12 app/7.1.0 device/5f3c…": the server keys devices on the last part. */
        @JvmStatic
        fun getXOttHeaderValue(): String =
            "${if (Device.isFireTv()) "fire_tv" else "android"} site/${Branded.siteId} app/${Branded.ottVersion} " +
                "device/${VHXApplication.preferences.randomDeviceId}"

        // Keeps only visible ASCII (0x21–0x7e), since OkHttp rejects other characters in header
        // values; "My Café" becomes "MyCaf".
        @JvmStatic
        fun getVimeoOttUserAgent(): String =
            "${Branded.appName.filter { it.code in 0x21..0x7e }}/${Branded.ottVersion} (Android ${Build.VERSION.RELEASE}; ${Build.MODEL}) VimeoOTT"
    }
}
