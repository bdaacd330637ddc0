/*
 * Reports whether the device's current default network carries traffic over Wi-Fi.
 */
package cn.com.talletia.android.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/** Network state. */
object NetworkUtils {
    /** True when the active network goes over Wi-Fi. */
    fun isWifiConnected(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network the capabilities are null, so the answer is false.
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
    }
}
