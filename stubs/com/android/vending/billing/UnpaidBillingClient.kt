/*
 * Stand-in for the Play Store's billing service, which is not on this host: without it the
 * library's own BillingClient (com.android.billingclient:billing) never connects. This client
 * connects at once, lists the three Pro products with fixed prices, owns no purchases, and every
 * purchase flow ends unpaid (the user backs out: USER_CANCELED). Only a test's own call to
 * [UnpaidBillingClient.reportPurchase] makes it report a purchase, as the store would after a
 * payment; such a purchase carries no server-signed JWT.
 */
package com.android.vending.billing

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.PriceChangeConfirmationListener
import com.android.billingclient.api.PriceChangeFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener

class UnpaidBillingClient(private val listener: PurchasesUpdatedListener) : BillingClient() {

    private val main = Handler(Looper.getMainLooper())
    private var ready = false
    private val owned = ArrayList<Purchase>()

    init {
        last = this
    }

    private fun result(code: Int) = BillingResult.newBuilder().setResponseCode(code).build()

    override fun startConnection(listener: BillingClientStateListener) {
        ready = true
        main.post { listener.onBillingSetupFinished(result(BillingResponseCode.OK)) }
    }

    override fun endConnection() {
        ready = false
    }

    override fun isReady(): Boolean = ready

    override fun getConnectionState(): Int = if (ready) ConnectionState.CONNECTED else ConnectionState.DISCONNECTED

    override fun isFeatureSupported(feature: String): BillingResult = result(BillingResponseCode.OK)

    override fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        val details = params.skusList.mapNotNull { sku ->
            val (type, price, period) = CATALOGUE[sku] ?: return@mapNotNull null
            if (type != params.skuType) return@mapNotNull null
            SkuDetails(
                """{"productId":"$sku","type":"$type","title":"Pro","description":"Pro",""" +
                    """"price":"€${price / 100}.${"%02d".format(price % 100)}",""" +
                    """"price_amount_micros":${price * 10_000L},"price_currency_code":"EUR",""" +
                    """"subscriptionPeriod":"$period"}"""
            )
        }
        main.post { listener.onSkuDetailsResponse(result(BillingResponseCode.OK), details) }
    }

    /** The flow opens and comes back unpaid. */
    override fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        main.post { listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null) }
        return result(BillingResponseCode.OK)
    }

    override fun queryPurchases(skuType: String): Purchase.PurchasesResult =
        Purchase.PurchasesResult(result(BillingResponseCode.OK), owned.filter { typeOf(it) == skuType })

    override fun queryPurchasesAsync(skuType: String, listener: PurchasesResponseListener) {
        val list = owned.filter { typeOf(it) == skuType }
        main.post { listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), list) }
    }

    override fun queryPurchaseHistoryAsync(skuType: String, listener: PurchaseHistoryResponseListener) {
        main.post { listener.onPurchaseHistoryResponse(result(BillingResponseCode.OK), emptyList()) }
    }

    override fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        main.post { listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK)) }
    }

    override fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
        main.post { listener.onConsumeResponse(result(BillingResponseCode.ITEM_NOT_OWNED), params.purchaseToken) }
    }

    override fun launchPriceChangeConfirmationFlow(
        activity: Activity,
        params: PriceChangeFlowParams,
        listener: PriceChangeConfirmationListener,
    ) {
        main.post { listener.onPriceChangeConfirmationResult(result(BillingResponseCode.FEATURE_NOT_SUPPORTED)) }
    }

    private fun typeOf(purchase: Purchase) = CATALOGUE[purchase.skus.firstOrNull()]?.first

    companion object {
        /** Product id to (type, price in cents, subscription period). */
        private val CATALOGUE = mapOf(
            "pro_subscription_monthly" to Triple(SkuType.SUBS, 199, "P1M"),
            "pro_subscription_yearly" to Triple(SkuType.SUBS, 999, "P1Y"),
            "pro_lifetime" to Triple(SkuType.INAPP, 2499, ""),
        )

        private var last: UnpaidBillingClient? = null

        /**
         * The client to use while the store's billing service is not installed; null when it is,
         * so the library's own client talks to the store.
         */
        @JvmStatic
        fun ifNoStore(context: Context, listener: PurchasesUpdatedListener): BillingClient? {
            val service = Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setPackage("com.android.vending")
            return if (context.packageManager.queryIntentServices(service, 0).isEmpty())
                UnpaidBillingClient(listener) else null
        }

        /**
         * A test's own call: the store reports [purchaseJson] (the store's purchase JSON) as just
         * bought, and owns it from then on.
         */
        @JvmStatic
        fun reportPurchase(purchaseJson: String) {
            val client = checkNotNull(last) { "no billing client" }
            val purchase = Purchase(purchaseJson, "")
            client.owned.add(purchase)
            client.main.post {
                client.listener.onPurchasesUpdated(client.result(BillingResponseCode.OK), mutableListOf(purchase))
            }
        }
    }
}
