package dralalio.launcher.util

import com.android.billingclient.api.BillingResult

/**
 * A billing call that did not answer OK; carries the BillingResult's code and message.
 */
class BRException(val result: BillingResult)
    : Exception("Billing response ${result.responseCode}: ${result.debugMessage}") {

    /**
     * Service timeout (-3), disconnected (-1), unavailable (2) and error (6) may pass on a retry.
     */
    val retryable = result.responseCode in arrayOf(-3, -1, 2, 6)
}
