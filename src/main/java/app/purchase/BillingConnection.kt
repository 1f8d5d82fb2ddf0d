/*
 * Keeps a BillingClient connected and calls onConnected once setup reports success. Construction
 * starts the first attempt, and a disconnect schedules another after a delay. tryConnect runs a
 * single retrying loop: each attempt calls startConnection and then suspends until
 * onBillingSetupFinished pushes the setup result through purchaseChannel. An AtomicBoolean stops a
 * second loop from starting while one is running. After the loop, an analytics event records
 * whether the client ended up ready.
 */
package app.purchase

import dralalio.launcher.util.BRException
import dralalio.launcher.util.LauncherUtil
import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import common.logError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicBoolean

class BillingConnection(
    private val scope: CoroutineScope,
    private val client: BillingClient,
    private val analytics: EventLogger,
    private val onConnected: () -> Unit
) : BillingClientStateListener {
    // Setup results from the billing client, consumed by the retry loop in tryConnect
    private val purchaseChannel = Channel<BillingResult>(Channel.UNLIMITED)
    private val connecting = AtomicBoolean(false)
    init {
        tryConnect()
    }
    /**
     * tryConnect's guards make this a no-op if the client reconnected or a loop is already
     * running.
     */
    override fun onBillingServiceDisconnected() {
        scope.launch {
            delay(8_000L)
            tryConnect()
        }
    }
    fun tryConnect() {
        if (client.isReady) return
        // getAndSet returns the old value, so only the caller that flips it from false to true
        // launches the loop.
        if (connecting.getAndSet(true)) return
        scope.launch {
            LauncherUtil.retry(tries = 6, delay = 4_000L) { attempt ->
                if (client.isReady) return@retry onConnected()
                l("Trying to start connection (attempt #$attempt)")
                client.startConnection(this@BillingConnection)
                // Suspends until the listener callback delivers the result for this
                // startConnection.
                val result = purchaseChannel.receive()
                // -1 throws without logging, 0 reports success, and -3, 3 and 5 are only logged at
                // debug level. Any other code is thrown and logged as an error.
                when (result.responseCode) {
                    -1 -> throw BRException(result)
                    0  -> onConnected()
                    -3, 3, 5 -> l(AppUtils.describeBillingResult(result))
                    else -> throw BRException(result).also { it.logError() }
                }
            }
            // Decided by readiness after the loop, not by the last result code.
            val name = if (client.isReady) "billing_connection_successful" else "billing_connection_failed"
            analytics.logEvent(name)
            connecting.set(false)
        }
    }
    private fun l(message: String) {
        Log.d("BillingConnection", message)
    }

    override fun onBillingSetupFinished(result: BillingResult) {
        // The channel is unlimited, so trySend does not fail for lack of capacity.
        purchaseChannel.trySend(result)
    }

    companion object
}
