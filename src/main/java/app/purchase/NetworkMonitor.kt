/*
 * Reports whether an internet-capable network is active, waits for one, and opens the system
 * settings screen for connecting. awaitNetwork is meant to be called off the main thread, and it
 * has network callbacks delivered on the main looper. awaitNetworkOn returns at once when
 * isConnected is true. Otherwise it registers a NetworkCallback that receives the continuation,
 * the monitor and the looper, and it unregisters that callback when the coroutine is cancelled.
 * isConnected queries capabilities on API 23 and later, and checks the legacy network type below
 * that.
 */
package app.purchase

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Looper
import android.provider.Settings
import common.withNewTaskFlags
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.SdkVersionFlags
import kotlinx.coroutines.suspendCancellableCoroutine

class NetworkMonitor(val context: Context) {
    /**
     * The system service is looked up on first use, not at construction.
     */
    private val connectivityManager by lazy {
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    suspend fun awaitNetwork() {
        LauncherUtil.assertBackgroundThread()
        awaitNetworkOn(Looper.getMainLooper())
    }

    /**
     * Returns at once when connected, otherwise suspends until a network with internet access is available.
     */
    suspend fun awaitNetworkOn(looper: Looper) {
        // This fast path avoids registering a callback when a connection already exists.
        if (isConnected()) {
            return
        }

        // Resuming the continuation is left to NetworkCallback, which holds it.
        suspendCancellableCoroutine<Unit> { cont ->
            val networkRequest = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()

            val networkCallback = NetworkCallback(cont, this, looper)

            connectivityManager.registerNetworkCallback(networkRequest, networkCallback)

            // ConnectivityManager throws IllegalArgumentException when asked to unregister a
            // callback that is not registered, so that case is only logged.
            cont.invokeOnCancellation {
                try {
                    connectivityManager.unregisterNetworkCallback(networkCallback)
                } catch (e: IllegalArgumentException) {
                    e.printStackTrace()
                }
            }
        }
    }

    fun openInternetSettings() {
        // API 29 and later opens the connectivity panel; older versions open Wi-Fi settings.
        val intent = Intent(
            if (SdkVersionFlags.isAtLeastApi29)
                Settings.Panel.ACTION_INTERNET_CONNECTIVITY
            else
                Settings.ACTION_WIFI_SETTINGS
        )

        // Both branches add a new-task flag, which starting an activity from a non-Activity
        // Context requires. The older path uses the helper with taskOnHome.
        if (!SdkVersionFlags.isAtLeastApi29) {
            intent.withNewTaskFlags(taskOnHome = true)
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        context.startActivity(intent)
    }

    fun isConnected(): Boolean {
        return if (SdkVersionFlags.isAtLeastApi23) {
            // A null active network or null capabilities yields false.
            val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)

            capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ?: false
        } else {
            val networkInfo = connectivityManager.activeNetworkInfo
            // Only Wi-Fi, mobile and ethernet count as connected. Other network types return
            // false, and internet reachability itself is not checked.
            networkInfo != null && networkInfo.type in listOf(
                ConnectivityManager.TYPE_WIFI,
                ConnectivityManager.TYPE_MOBILE,
                ConnectivityManager.TYPE_ETHERNET
            )
        }
    }
}
