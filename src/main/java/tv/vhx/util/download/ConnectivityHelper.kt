package tv.vhx.util.download

import android.content.Context
import android.net.ConnectivityManager
import tv.vhx.VHXApplication
import tv.vhx.util.connectivity.NetworkHelper

/**
 * Both values are read afresh on every access, so they always reflect the current network.
 */
object ConnectivityHelper {
    /** Whether the device has a connected network right now. */
    val hasNetworkAccess: Boolean
        get() = NetworkHelper.isNetworkAvailable(VHXApplication.context)

    /** Whether the connected network is Wi-Fi. */
    @Suppress("DEPRECATION")
    val isOnWifi: Boolean
        get() = (VHXApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)
            ?.activeNetworkInfo?.let { it.isConnected && it.type == ConnectivityManager.TYPE_WIFI } == true
}
