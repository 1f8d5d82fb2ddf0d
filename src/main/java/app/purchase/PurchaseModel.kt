/*
 * Tracks the user's Pro entitlements. It connects to Play Billing and builds one row per token and
 * SKU from Play's purchases. It stores those rows, reads the whole Purchase table back,
 * acknowledges unacknowledged rows and runs PurchaseVerifier over the stored list. Each change
 * builds a new immutable Entitlements, and publish() puts it in snapshot before calling listeners
 * and then refresh callbacks. The flags connecting, verifying, verificationFailed,
 * purchaseFinished and ignorePurchases are shared by these paths and read by the status methods.
 * Play purchases are only queried once startConnection has made the client ready; before that, an
 * update re-verifies only the stored rows.
 */
package app.purchase

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.View
import app.SubscriptionPeriod
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.vending.billing.UnpaidBillingClient
import common.PurchaseSource
import dralalio.launcher.R
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.core.LauncherSnapshot
import dralalio.launcher.purchase.ui.PurchaseProActivity
import dralalio.launcher.util.BRException
import dralalio.launcher.util.ServerConnectionException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import purchase.Feature
import java.io.IOException
import java.lang.ref.WeakReference
import kotlin.coroutines.resume

/**
 * Holds the Pro entitlements. Purchases come from Play Billing and the Purchase table; one counts
 * only once [PurchaseVerifier] accepts its server-signed JWT. Everything that is gated asks
 * [snapshot] and hears about changes through [PurchaseListener].
 */
class PurchaseModel(
    private val launcher: LauncherContext,
    appContainer: LauncherSnapshot,
) : PurchasesUpdatedListener {

    /**
     * Receives each new Entitlements after snapshot already holds it.
     */
    interface PurchaseListener {
        fun onStateChanged(entitlements: Entitlements)
    }

    /**
     * Called after every listener on each publish, with no data; it reads snapshot itself.
     */
    interface RefreshCallback {
        fun onChanged()
    }

    /**
     * The purchase button of a Pro dialog: its texts and what a click on it does.
     */
    class DialogConfig(
        val title: CharSequence,
        val message: CharSequence,
        val action: (View) -> Unit,
    )

    /**
     * One immutable view of the entitlements. [valid] holds only verified purchases.
     */
    class Entitlements(
        private val all: List<PurchaseEntitlement>,
        private val valid: List<PurchaseEntitlement>,
        val isReady: Boolean,
        private val locked: Boolean,
        private val purchaseFinished: Boolean,
    ) {
        /**
         * locked comes from ignorePurchases, so the forced lock hides even verified purchases.
         * With no verified purchase there is no Pro.
         */
        val isPro: Boolean get() = !locked && valid.isNotEmpty()

        val isLicensed: Boolean get() = isPro

        fun isEnabled(): Boolean = isPro

        fun isProLocked(): Boolean = !isPro

        /**
         * Reads all rows, verified or not, and ignores the lock.
         */
        fun hadSubscription(): Boolean = all.any { it.isPurchased && it.isSubscription }

        fun hasActiveSubscription(): Boolean = !locked && valid.any { it.isSubscription }

        fun hasLifetimeLicense(): Boolean = !locked && valid.any { !it.isSubscription }

        fun canManageSubscription(): Boolean = hasActiveSubscription()

        /**
         * True once the last billing flow has come back, bought or not.
         */
        fun isPurchaseFinished(): Boolean = purchaseFinished

        /**
         * The first verified subscription in list order. tryChangeSubscriptionPeriod uses its
         * token, and manageSubscription and getActivePurchasePeriod use its SKU.
         */
        internal fun activeSubscription(): PurchaseEntitlement? = valid.firstOrNull { it.isSubscription }

        internal fun validPurchases(): List<PurchaseEntitlement> = valid
    }

    /**
     * Monthly subscription, yearly subscription, lifetime in-app purchase.
     */
    val skuIds = Triple(SKU_MONTHLY, SKU_YEARLY, SKU_LIFETIME)

    /**
     * The running promotion, if any; null while none is known.
     */
    var settings: PromoMessage? = null
        private set

    val promotionText: CharSequence
        get() = launcher.context.getString(R.string.purchase_pro_promotion_subtitle)

    private val context get() = launcher.context

    /** The launcher's scope, in which the model's own work (the quick purchase flow) runs. */
    val eventBus: CoroutineScope
        get() = launcher
    private val purchaseDao get() = launcher.database.purchaseDao()
    private val httpClient get() = launcher.httpClient
    private val listeners = ArrayList<PurchaseListener>()
    private val refreshCallbacks = ArrayList<RefreshCallback>()
    /**
     * A weak reference, so the attached activity can still be collected; openProActivity falls
     * back to another context once it is gone.
     */
    private var activityRef = WeakReference<Activity>(null)

    // Without the store's billing service (as on this host) the stand-in of stubs/ answers: unpaid.
    private val client: BillingClient = UnpaidBillingClient.ifNoStore(context, this) ?: BillingClient.newBuilder(context)
        .setListener(this)
        .enablePendingPurchases()
        .build()
    /**
     * Created on the first startConnection. While it is still null, isBillingReady answers true.
     */
    private var connection: BillingConnection? = null

    /**
     * Seeded from the snapshot's items so the first Entitlements can be built before billing
     * connects.
     */
    private var purchases: List<PurchaseEntitlement> = appContainer.items
    private var ignorePurchases = false
    /**
     * True until the connection's callback runs; isLoaded reports it.
     */
    private var connecting = true
    private var verifying = false
    private var verificationFailed = false
    private var purchaseFinished = false

    /**
     * Built at construction with ready false. PurchaseVerifier already runs here, so
     * verificationFailed may be set before any query.
     */
    var snapshot: Entitlements = verify(purchases, ready = false)
        private set

    /**
     * Sets verificationFailed as a side effect and copies ignorePurchases and purchaseFinished as
     * they are now. Those fields must be set before the call for the result to show them.
     */
    private fun verify(list: List<PurchaseEntitlement>, ready: Boolean): Entitlements {
        val result = PurchaseVerifier.verifyPurchases(this, launcher, list)
        verificationFailed = result.invalid.isNotEmpty()
        return Entitlements(list, result.valid, ready, ignorePurchases, purchaseFinished)
    }

    private fun publish(entitlements: Entitlements) {
        snapshot = entitlements
        // Loops over copies, so a listener or callback may add or remove itself during the call.
        for (listener in listeners.toList()) listener.onStateChanged(entitlements)
        for (callback in refreshCallbacks.toList()) callback.onChanged()
    }

    fun addListener(listener: PurchaseListener, notifyNow: Boolean = false) {
        // Adding a listener twice keeps one entry; notifyNow sends the current snapshot to this
        // listener only.
        if (!listeners.contains(listener)) listeners.add(listener)
        if (notifyNow) listener.onStateChanged(snapshot)
    }

    fun removeListener(listener: PurchaseListener) {
        listeners.remove(listener)
    }

    fun addRefreshCallback(callback: RefreshCallback) {
        if (!refreshCallbacks.contains(callback)) refreshCallbacks.add(callback)
    }

    fun removeRefreshCallback(callback: RefreshCallback) {
        refreshCallbacks.remove(callback)
    }

    /**
     * The activity that billing flows and the Pro screen start from.
     */
    fun attach(activity: Activity) {
        activityRef = WeakReference(activity)
    }

    /**
     * Settings call this when they come to the front: a purchase made meanwhile (on the Pro
     * screen or in the store) is read again, so the settings show the current Pro state.
     */
    fun dismissDownloadNotification() {
        refreshPurchases()
    }

    fun startConnection() {
        val current = connection
        if (current == null) {
            // The callback clears connecting and reads the purchases again. Later calls only retry
            // the existing connection.
            connection = BillingConnection(launcher, client, launcher.eventLogger) {
                connecting = false
                refreshPurchases()
            }
        } else {
            current.tryConnect()
        }
    }

    /**
     * Also true before startConnection has ever run, because connection is still null then.
     */
    fun isBillingReady(): Boolean = client.isReady || connection == null

    /**
     * Still waiting for the billing service.
     */
    fun isLoaded(): Boolean = connecting

    /**
     * The last verification turned purchases down.
     */
    fun isRestoreDone(): Boolean = verificationFailed

    /**
     * Purchases are being queried or verified.
     */
    fun isRefreshing(): Boolean = verifying

    fun isProLockForced(): Boolean = ignorePurchases

    fun parseProductId(sku: String): SkuType? = getSkuType(sku)

    /**
     * Checks the fixed SKUs first, then the running promotion's content: first and second are
     * subscriptions, third the lifetime item. With no promotion, an unknown SKU gives null.
     */
    fun getSkuType(sku: String): SkuType? = when (sku) {
        SKU_MONTHLY, SKU_YEARLY -> SkuType.PRO_SUB
        SKU_LIFETIME -> SkuType.PRO_IAP
        else -> settings?.content?.let {
            when (sku) {
                it.first, it.second -> SkuType.PRO_SUB
                it.third -> SkuType.PRO_IAP
                else -> null
            }
        }
    }

    /**
     * Reads a SkuDetails subscription period (ISO 8601, e.g. P1M, P1Y); none means a lifetime item.
     */
    fun periodOf(subscriptionPeriod: String?): SubscriptionPeriod = when {
        // Null or empty means an in-app item. Only the last letter is checked, so P1Y gives YEARLY
        // while P3M and P1W both give MONTHLY.
        subscriptionPeriod.isNullOrEmpty() -> SubscriptionPeriod.LIFETIME
        subscriptionPeriod.endsWith("Y") -> SubscriptionPeriod.YEARLY
        else -> SubscriptionPeriod.MONTHLY
    }

    fun getActivePurchasePeriod(): SubscriptionPeriod? {
        val active = snapshot.activeSubscription() ?: return null
        return when (active.sku) {
            // With no promotion the second branch is null and matches no SKU, so only SKU_YEARLY
            // maps to YEARLY. Every other active SKU counts as monthly.
            SKU_YEARLY, settings?.content?.second -> SubscriptionPeriod.YEARLY
            else -> SubscriptionPeriod.MONTHLY
        }
    }

    @Throws(BRException::class)
    suspend fun querySkuDetails(skus: List<String?>, subscription: Boolean): List<SkuDetails> {
        val params = SkuDetailsParams.newBuilder()
            .setSkusList(skus.filterNotNull())
            .setType(if (subscription) BillingClient.SkuType.SUBS else BillingClient.SkuType.INAPP)
            .build()
        // The callback's outcome is wrapped in a Result and rethrown after resuming, so a billing
        // error surfaces as BRException in the caller's coroutine. A null details list becomes
        // empty.
        return suspendCancellableCoroutine<Result<List<SkuDetails>>> { cont ->
            client.querySkuDetailsAsync(params) { result, details ->
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    cont.resume(Result.success(details.orEmpty()))
                } else {
                    cont.resume(Result.failure(BRException(result)))
                }
            }
        }.getOrThrow()
    }

    @Throws(BRException::class)
    fun launchBillingFlow(activity: Activity, skuDetails: SkuDetails) {
        // Cleared so the snapshot's isPurchaseFinished stays false until onPurchasesUpdated sets
        // it again.
        purchaseFinished = false
        val result = client.launchBillingFlow(
            activity,
            BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build()
        )
        if (result.responseCode != BillingClient.BillingResponseCode.OK) throw BRException(result)
    }

    /**
     * Switches the active subscription to [sku] (monthly to yearly or back).
     */
    fun tryChangeSubscriptionPeriod(sku: String, activity: Activity) {
        // Does nothing when snapshot holds no verified subscription. The old token tells Play
        // which subscription the new SKU replaces.
        val active = snapshot.activeSubscription() ?: return
        launcher.launch {
            try {
                // An unknown SKU yields no details and ends the coroutine without any message.
                val details = querySkuDetails(listOf(sku), true).firstOrNull() ?: return@launch
                val params = BillingFlowParams.newBuilder()
                    .setSkuDetails(details)
                    .setSubscriptionUpdateParams(
                        BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                            .setOldSkuPurchaseToken(active.token)
                            .build()
                    )
                    .build()
                val result = client.launchBillingFlow(activity, params)
                if (result.responseCode != BillingClient.BillingResponseCode.OK) throw BRException(result)
            } catch (e: BRException) {
                // A failed query and a failed launch both end here.
                ErrorLogger.showUnknownError(activity)
            }
        }
    }

    /**
     * Posts a request to the backend; only a successful answer is returned.
     */
    @Throws(ServerConnectionException::class)
    fun executeRequest(request: Request): Response {
        val response = try {
            // execute blocks the calling thread until the server answers.
            httpClient.newCall(request).execute()
        } catch (e: IOException) {
            // The first argument is true for I/O failures and for HTTP codes of 500 and above, so
            // 503 passes true and 404 false.
            throw ServerConnectionException(true, e)
        }
        if (!response.isSuccessful) {
            // Closed here because the caller never gets a failed response; a successful one is the
            // caller's to close.
            response.close()
            throw ServerConnectionException(response.code >= 500, null, "HTTP ${response.code}")
        }
        return response
    }

    override fun onPurchasesUpdated(result: BillingResult, list: MutableList<Purchase>?) {
        // Set first so both branches publish with isPurchaseFinished true. A cancel or an error
        // re-verifies the held purchases unchanged.
        purchaseFinished = true
        if (result.responseCode == BillingClient.BillingResponseCode.OK && list != null) {
            updatePurchases(list, PurchaseSource.PURCHASE_FLOW)
        } else {
            publish(verify(purchases, ready = true))
        }
    }

    /**
     * Stores the given Play purchases and verifies them again. With null the purchases are asked
     * from Play first.
     */
    fun updatePurchases(list: List<Purchase>?, source: PurchaseSource) {
        launcher.launch {
            verifying = true
            // Publishes the unchanged snapshot so that listeners can see isRefreshing while the
            // query runs.
            publish(snapshot)
            val bought = list ?: queryPlayPurchases()
            // Flag bits per row: 0x20 on restore, 1 when Play reports PURCHASED, 2 for a Pro
            // subscription SKU, 8 when Play shows the purchase acknowledged.
            val restoredFlag = if (source == PurchaseSource.RESTORE) 0x20 else 0
            val known = purchases.associateBy { it.token }
            // A purchase with several SKUs becomes one row per SKU, all sharing its token. The JWT
            // already held for that token is carried into each new row.
            val rows = bought.flatMap { purchase ->
                purchase.skus.map { sku ->
                    var flags = restoredFlag
                    if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) flags = flags or 1
                    if (getSkuType(sku) == SkuType.PRO_SUB) flags = flags or 2
                    if (purchase.isAcknowledged) flags = flags or 8
                    PurchaseEntitlement(
                        purchase.purchaseToken,
                        sku,
                        purchase.purchaseTime,
                        purchase.orderId,
                        known[purchase.purchaseToken]?.jwt,
                        flags
                    )
                }
            }
            // Writes and reads back on the IO dispatcher. purchases becomes the whole table, so
            // stored rows that Play no longer reports are kept.
            withContext(Dispatchers.IO) {
                if (rows.isNotEmpty()) purchaseDao.insert(rows)
                purchases = purchaseDao.getAll()
            }
            // Acknowledges rows one at a time, each call suspending until Play answers.
            rows.filter { it.isPurchased && !it.isAcknowledged }.forEach { acknowledgePurchase(it) }
            verifying = false
            // verifying is cleared before this publish, so listeners see the finished state.
            publish(verify(purchases, ready = true))
        }
    }

    private suspend fun queryPlayPurchases(): List<Purchase> {
        // While the client is not ready this returns nothing, and the update then re-verifies only
        // the stored rows.
        if (!client.isReady) return emptyList()
        val subs = queryPlayPurchases(BillingClient.SkuType.SUBS)
        val inApp = queryPlayPurchases(BillingClient.SkuType.INAPP)
        return subs + inApp
    }

    /**
     * A failed query yields an empty list instead of an error.
     */
    private suspend fun queryPlayPurchases(type: String): List<Purchase> =
        suspendCancellableCoroutine { cont ->
            client.queryPurchasesAsync(type) { result, list ->
                cont.resume(if (result.responseCode == BillingClient.BillingResponseCode.OK) list else emptyList())
            }
        }

    fun refreshPurchases() {
        updatePurchases(null, PurchaseSource.REFRESH)
    }

    fun restorePurchases() {
        updatePurchases(null, PurchaseSource.RESTORE)
    }

    /**
     * Acknowledges a Play purchase once; Play refunds purchases left unacknowledged.
     */
    suspend fun acknowledgePurchase(purchase: PurchaseEntitlement) {
        // On success the 8 bit is set on the row object and written to the table.
        if (purchase.isAcknowledged || !client.isReady) return
        val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.token).build()
        val result = suspendCancellableCoroutine<BillingResult> { cont ->
            client.acknowledgePurchase(params) { cont.resume(it) }
        }
        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
            purchase.flags = purchase.flags or 8
            withContext(Dispatchers.IO) { purchaseDao.updateFlags(purchase.token, purchase.flags) }
        } else {
            // The failure is only reported. The row stays unacknowledged, so a later update
            // acknowledges it again.
            ErrorLogger.reportError(BRException(result))
        }
    }

    /**
     * Treats every purchase as absent while set (a debugging aid); it never unlocks anything.
     */
    fun ignorePurchases(ignore: Boolean) {
        ignorePurchases = ignore
        // Re-verifies with the current readiness, so only the lock changes.
        publish(verify(purchases, snapshot.isReady))
    }

    /**
     * Forgets the purchases held in memory; the next update reads them again.
     */
    fun resetPro() {
        // Clears memory only. The table keeps its rows, and the next update reads them back.
        purchases = emptyList()
        publish(verify(purchases, snapshot.isReady))
    }

    /**
     * Opens Play's subscription page for the active subscription.
     */
    fun manageSubscription() {
        val sku = snapshot.activeSubscription()?.sku
        // Without an active subscription the general subscriptions page opens. Otherwise the link
        // carries the SKU and this app's package name.
        val uri = Uri.parse(
            if (sku == null) "https://play.google.com/store/account/subscriptions"
            else "https://play.google.com/store/account/subscriptions?sku=$sku&package=${context.packageName}"
        )
        context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /**
     * Lists the stored orders in a sheet.
     */
    fun showOrders(activity: Activity) {
        // Lists every held row, verified or not, one per line.
        val text = purchases.joinToString("\n") { purchaseToString(it) }
        AlertDialog.Builder(activity)
            .setTitle(R.string.purchase_orders_title)
            .setMessage(if (text.isEmpty()) activity.getString(R.string.purchase_orders_none) else text)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    /**
     * The earliest purchaseTime among verified purchases, or null when there are none.
     */
    suspend fun queryEarliestPurchaseDate(): Any? =
        snapshot.validPurchases().minOfOrNull { it.purchaseTime }

    /**
     * The purchase button for a Pro-only feature: opens the Pro screen.
     */
    fun createButton(enabled: Boolean, feature: Feature): DialogConfig = DialogConfig(
        context.getString(R.string.purchase_pro_button_title),
        context.getString(if (enabled) R.string.purchase_pro_feature_enabled else R.string.purchase_pro_feature_preview),
    ) { view -> showFeaturePreview(view, feature) }

    fun showFeaturePreview(view: View?, feature: Feature) {
        // The event name ends with the feature's enum name in lower case.
        launcher.eventLogger.logEvent("pro_feature_preview_${feature.name.lowercase()}")
        openProActivity(view)
    }

    fun openProActivity(view: View?) {
        // Uses the view's context first, then the attached activity, then the launcher's context.
        // Only a context that is not an activity needs NEW_TASK.
        val from = view?.context ?: activityRef.get() ?: context
        val intent = PurchaseProActivity.createIntent(from)
        if (from !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        from.startActivity(intent)
    }

    /** Opens the Pro screen for [request], the place that asked for Pro. */
    fun openProActivity(view: View?, request: ProActivityRequest) = showFeaturePreview(view, request)

    companion object {
        // Fixed SKUs, which getSkuType checks before any promotion SKU.
        const val SKU_MONTHLY = "pro_subscription_monthly"
        const val SKU_YEARLY = "pro_subscription_yearly"
        const val SKU_LIFETIME = "pro_lifetime"
    }
}
