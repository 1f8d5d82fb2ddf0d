/*
 * Suspends a coroutine until there is a connection: each onAvailable hops onto the given looper,
 * checks the monitor, unregisters this callback and resumes the continuation.
 */
package app.purchase

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/**
 * Resumes [continuation] on [looper] once a network is available and the monitor reports a
 * connection, and then unregisters itself.
 */
class NetworkCallback(
    private val continuation: CancellableContinuation<Unit>,
    private val monitor: NetworkMonitor,
    looper: Looper
) : ConnectivityManager.NetworkCallback() {
    private val handler = Handler(looper)

    override fun onAvailable(network: Network) {
        handler.post {
            // isActive is false once the continuation is resumed or cancelled, so a later
            // onAvailable does nothing. A network the monitor doesn't report as connected leaves
            // the callback registered.
            if (continuation.isActive && monitor.isConnected()) {
                val connectivityManager =
                    monitor.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                try {
                    // An IllegalArgumentException from an unregistered callback is only printed,
                    // so the resume below still runs.
                    connectivityManager.unregisterNetworkCallback(this)
                } catch (e: IllegalArgumentException) {
                    e.printStackTrace()
                }
                continuation.resume(Unit)
            }
        }
    }
}
