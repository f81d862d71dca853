package tv.vhx.util.connectivity

import android.content.Context
import android.net.ConnectivityManager

object NetworkHelper {
    /** Whether the device has a connected network; false without a context. */
    @Suppress("DEPRECATION")
    fun isNetworkAvailable(context: Context?): Boolean {
        val connectivityManager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // A missing service, no active network or a disconnected one all count as offline, never
        // an error.
        return connectivityManager?.activeNetworkInfo?.isConnected == true
    }
}
