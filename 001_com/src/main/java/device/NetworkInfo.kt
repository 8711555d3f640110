/*
 * Reports the kind of the active network and whether it is connected. Both come from
 * ConnectivityManager's deprecated activeNetworkInfo, hence the file-wide deprecation suppression.
 */
package device

import android.content.Context
import android.net.ConnectivityManager
import com.teltarix.KGTSystem

@Suppress("DEPRECATION")
object NetworkInfo {
    /**
     * Null when no network is active, which both callers treat as unknown or not connected.
     */
    private fun active(context: Context) =
        context.getSystemService(ConnectivityManager::class.java)!!.activeNetworkInfo

    /** wifi, cellular, or unknown (another kind, or no network). */
    @JvmStatic
    fun getNetworkType(context: Context): String = when (active(context)?.type) {
        ConnectivityManager.TYPE_WIFI -> KGTSystem.NETWORK_TYPE_WIFI
        ConnectivityManager.TYPE_MOBILE -> KGTSystem.NETWORK_TYPE_CELLULAR
        else -> KGTSystem.NETWORK_TYPE_UNKNOWN
    }

    @JvmStatic
    fun isNetworkConnected(context: Context): Boolean = active(context)?.isConnected == true
}
