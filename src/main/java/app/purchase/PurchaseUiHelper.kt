/*
 * Drives the purchase screen by folding billing, entitlement and remote-config state into one
 * PurchaseViewState that updateView hands to the listener. start connects the PurchaseModel held
 * as activityProvider, subscribes this object to its callbacks and loads SKU details into a shared
 * map. openPurchaseDialog reads that map, posts a check request, then launches the billing flow.
 * The flags buying, checkingPurchase, showAllPlans and skusLoaded are shared by these paths, and
 * all of them feed getPurchaseState. selectedSku lets a purchase resume on its own after SKUs load
 * or the network returns.
 */
package app.purchase

import dralalio.launcher.backend.model.common.CheckSkuRequest
import dralalio.launcher.R
import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.ui.BaseActivity
import dralalio.launcher.util.BRException
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.MediaTypes
import dralalio.launcher.util.ServerConnectionException
import com.android.billingclient.api.SkuDetails
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class PurchaseUiHelper(
    private val launcher: LauncherRoot,
    private val listener: PurchaseListener,
    private val activity: BaseActivity,
) : PurchaseModel.RefreshCallback, PurchaseModel.PurchaseListener {

    private var showAllPlans = false
    /**
     * Last SKU the user tried to buy. It is set before any checks and is never cleared here, so
     * each later successful load or reconnect opens the dialog for it again.
     */
    private var selectedSku: String? = null
    private val activityProvider = launcher.navigator
    /**
     * Set only when a load stored at least one SKU. While it is false, loadSkuDetails runs again
     * when called, and openPurchaseDialog takes its reload path.
     */
    private var skusLoaded = false
    val verifier = launcher.networkMonitor
    private var loadSkuDetailsJob: Job? = null
    private val skuIds = activityProvider.skuIds
    /**
     * Starts true and is set false by the init coroutine once theme.expiresAt has passed.
     * openPurchaseDialog shows an error instead of proceeding while it is false.
     */
    var delayState = true
    /**
     * Keyed by each SkuDetails' own sku string, and filled only by loadSkuDetails.
     */
    private val skuDetails = HashMap<String, SkuDetails>()
    private val extendedSkuIds = activityProvider.settings?.content
    private var buying = false
    private var checkingPurchase = false
    private val configManager = launcher.remoteConfigManager

    init {
        activityProvider.settings?.let {
            // If expiresAt is already past, delayTime is zero or negative, so there is no wait and
            // the flag drops as soon as the coroutine runs. With no settings, the flag stays true.
            launcher.launch {
                val delayTime = it.theme.expiresAt - System.currentTimeMillis()
                // Wait until the expiry time has passed
                if (delayTime > 0) delay(delayTime)
                delayState = false
            }
        }
    }

    enum class PurchaseViewState {
        NONE,
        BUYING,
        SHOW_RESUBSCRIBE,
        VIEW_SUB_MONTHLY_OR_YEARLY,
        VIEW_SUB_ONLY_YEARLY,
        VIEW_BUY_SUB_AND_IAP,
        VIEW_ALL_PLANS,
        SHOW_PRO_UNLOCKED,
        WAITING_FOR_CONNECTION,
        VERIFICATION_RUNNING,
        VERIFICATION_FAILED,
        BILLING_CLIENT_NOT_READY
    }

    private fun setShowAllPlans(value: Boolean) {
        showAllPlans = value
        updateView()
    }

    interface PurchaseListener {
        fun onViewStateChanged(state: PurchaseViewState)
        suspend fun awaitNetwork()
    }

    private fun loadSkuDetails() {
        if (skusLoaded) return

        val primarySkuKeys = listOf(
            skuIds.first,
            skuIds.second,
            extendedSkuIds?.first,
            extendedSkuIds?.second
        )
        val extendedSkuKeys = listOf(
            skuIds.third,
            extendedSkuIds?.third
        )
        // Cancelling the previous job keeps two loads from writing the map at the same time.
        loadSkuDetailsJob?.cancel()
        loadSkuDetailsJob = activity.launch {
            LauncherUtil.retry {
                try {
                    val extendedSkuDetails =
                        activityProvider.querySkuDetails(extendedSkuKeys, false)
                    val primarySkuDetails =
                        activityProvider.querySkuDetails(primarySkuKeys, true)
                    (extendedSkuDetails + primarySkuDetails).forEach {
                        // Primary results come last in the combined list, so if both queries
                        // return the same sku, the primary entry overwrites the extended one.
                        skuDetails[it.sku] = it
                    }
                } catch (e: BRException) {
                    // The exception is rethrown so LauncherUtil.retry sees the failure. For a
                    // retryable one, it first suspends until the network monitor reports a
                    // connection.
                    if (e.retryable) verifier.awaitNetwork()
                    throw e
                }
            }
            // Allow purchases once SKU details are known
            if (skuDetails.isNotEmpty()) skusLoaded = true
            // Clears the waiting state that openPurchaseDialog sets while offline, refreshes the
            // view, then resumes the remembered SKU.
            checkingPurchase = false
            updateView()
            val sku = selectedSku
            if (sku != null && skusLoaded) {
                openPurchaseDialog(sku)
            }
        }
    }

    private fun getPlanView(): PurchaseViewState {
        // Only-sub wins over monthly: if both flags are true, the result is VIEW_SUB_ONLY_YEARLY.
        return if (isOnlySubPlanShown())
            PurchaseViewState.VIEW_SUB_ONLY_YEARLY
        else if (isMonthlySubShown())
            PurchaseViewState.VIEW_SUB_MONTHLY_OR_YEARLY
        else
            PurchaseViewState.VIEW_BUY_SUB_AND_IAP
    }

    // Decides which purchase view to show
    private fun getPurchaseState(): PurchaseViewState {
        // The checks run in a fixed order and the first match wins. For example, with billing
        // ready, nothing loading or refreshing, all-plans off, no forced resubscribe, and a past
        // subscription with no active one and no lifetime license, the result is SHOW_RESUBSCRIBE
        // even when pro is locked.
        if (!activityProvider.isBillingReady())
            return PurchaseViewState.BILLING_CLIENT_NOT_READY
        if (activityProvider.isLoaded() || checkingPurchase) {
            return PurchaseViewState.WAITING_FOR_CONNECTION
        }
        if (activityProvider.isRestoreDone())
            return PurchaseViewState.VERIFICATION_FAILED
        if (activityProvider.isRefreshing())
            return PurchaseViewState.VERIFICATION_RUNNING
        if (showAllPlans) return PurchaseViewState.VIEW_ALL_PLANS
        if (FeatureFlags.instance.isResubscribeForced())
            return PurchaseViewState.SHOW_RESUBSCRIBE
        with(activityProvider.snapshot) {
            if (hadSubscription() && !hasActiveSubscription() && !hasLifetimeLicense())
                return PurchaseViewState.SHOW_RESUBSCRIBE
            if (isProLocked() || activityProvider.isProLockForced())
                // BUYING appears only while pro is locked. Otherwise a locked user sees the plan
                // view chosen from remote config and feature flags.
                return if (buying) PurchaseViewState.BUYING
                else getPlanView()
            return PurchaseViewState.SHOW_PRO_UNLOCKED
        }
    }

    fun register() {
        activityProvider.removeRefreshCallback(this)
        activityProvider.removeListener(this)
    }

    fun isAnimatePurchaseButtonElevation(): Boolean {
        // A missing config key counts as false.
        return configManager.getBoolean("animate_purchase_button_elevation") ?: false
    }

    fun isMonthlySubShown(): Boolean {
        return (configManager.getBoolean("show_monthly_sub") ?: false) ||
            FeatureFlags.instance.isMonthlyEnabled()
    }

    fun openPrimarySkuDialog() {
        // Uses the settings-provided id when present, and falls back to skuIds.first when settings
        // or its content is null.
        openPurchaseDialog(
            extendedSkuIds?.first ?: skuIds.first
        )
    }

    /**
     * The listeners are added after the connection starts. The first updateView reports the
     * current state before the SKU load finishes.
     */
    fun start() {
        activityProvider.startConnection()
        activityProvider.addListener(this)
        activityProvider.addRefreshCallback(this)
        updateView()
        loadSkuDetails()
    }

    fun isYearlyDiscountShown(): Boolean {
        return configManager.getBoolean("show_yearly_sub_discount") ?: false
    }

    fun openPurchaseDialog(sku: String) {
        // Past the expiry watched in init, every call ends here with an error.
        if (!delayState) {
            ErrorLogger.showUnknownError(launcher.context)
            return
        }
        selectedSku = sku
        LauncherUtil.vibrate(activity)
        val skuDetails = skuDetails[sku]
        if (skusLoaded && skuDetails != null) {
            // Returns without a dialog while isLoaded reports true, which getPurchaseState also
            // shows as WAITING_FOR_CONNECTION.
            if (activityProvider.isLoaded()) return
            // Setting buying before updateView makes a locked user see BUYING while the check
            // request runs.
            buying = true
            updateView()
            activity.launch {
                val body = launcher.json.encodeToString(
                    CheckSkuRequest.serializer(),
                    CheckSkuRequest(sku, 430.toString())
                ).toRequestBody(MediaTypes.jsonMediaType)
                val request = Request.Builder().apply {
                    url("https://app.example/api/check-sku")
                    post(body)
                }.build()
                try {
                    withContext(Dispatchers.IO) {
                        // Only whether the request succeeds matters here. The response is closed
                        // unread.
                        getBillingRepository().executeRequest(request).close()
                    }
                } catch (e: ServerConnectionException) {
                    // When connected, the failure is shown as an error sheet and the flow stops.
                    // When offline, the view switches to waiting until the connection returns.
                    if (verifier.isConnected()) {
                        if (!activity.isDestroyed) {
                            launcher.dialogManager.showSheet {
                                setTitleRes(R.string.something_went_wrong)
                            }
                        }
                        setBuying(false)
                        updateView()
                        return@launch
                    } else {
                        setBuying(false)
                        checkingPurchase = true
                        updateView()
                        verifier.awaitNetwork()
                    }
                    // Reached only from the offline branch, after the network is back. Reopening
                    // the remembered SKU repeats the whole check.
                    checkingPurchase = false
                    val s = selectedSku
                    if (s != null)
                        openPurchaseDialog(s)
                    updateView()
                    return@launch
                }
                listener.awaitNetwork()
                // A per-type event is logged only for PRO_IAP and PRO_SUB. The generic open event
                // is logged for every SKU.
                val eventName = when (launcher.navigator.getSkuType(sku)) {
                    SkuType.PRO_IAP -> "pro_purchase_flow_iap_open"
                    SkuType.PRO_SUB -> "pro_purchase_flow_sub_open"
                    else -> null
                }
                if (eventName != null) {
                    launcher.eventLogger.logEvent(eventName)
                }
                launcher.eventLogger.logEvent("pro_purchase_flow_open")
                try {
                    getBillingRepository().launchBillingFlow(activity, skuDetails)
                } catch (e: BRException) {
                    // A non-retryable error while connected just resets the view. Any other
                    // failure waits for the network and then retries the remembered SKU.
                    if (!e.retryable && verifier.isConnected()) {
                        setBuying(false)
                        updateView()
                        return@launch
                    }
                    setBuying(false)
                    checkingPurchase = true
                    updateView()
                    verifier.awaitNetwork()
                    checkingPurchase = false
                    val s = selectedSku
                    if (s != null)
                        openPurchaseDialog(s)
                    updateView()
                }
            }
        } else {
            // When connected, missing details mean the load failed or has not finished, so an
            // error is shown and the load is tried again. When offline, the view waits, and
            // loadSkuDetails clears the waiting flag once it finishes.
            if (verifier.isConnected()) {
                ErrorLogger.showUnknownError(activity)
                loadSkuDetails()
            } else {
                activity.launch {
                    checkingPurchase = true
                    updateView()
                    verifier.awaitNetwork()
                }
            }
        }
    }

    fun getVerificationState(): PurchaseModel.Entitlements {
        return activityProvider.snapshot
    }

    fun openSecondarySkuDialog() {
        openPurchaseDialog(
            extendedSkuIds?.second ?: skuIds.second
        )
    }

    fun getBillingRepository(): PurchaseModel {
        return activityProvider
    }

    fun setBuying(value: Boolean) {
        buying = value
    }

    /**
     * buying is cleared only when the entitlements report a finished purchase. Other changes just
     * refresh the view.
     */
    override fun onStateChanged(entitlements: PurchaseModel.Entitlements) {
        if (entitlements.isPurchaseFinished())
            buying = false
        updateView()
    }

    fun toggleShowAllPlans() {
        setShowAllPlans(!showAllPlans)
    }

    /**
     * Uses only the base skuIds. An entry is null until that SKU has loaded.
     */
    fun getPrimarySkuDetails() = Triple(
        skuDetails[skuIds.first],
        skuDetails[skuIds.second],
        skuDetails[skuIds.third]
    )

    fun openTertiarySkuDialog() {
        openPurchaseDialog(
            extendedSkuIds?.third ?: skuIds.third
        )
    }

    /**
     * Null when settings has no content. Otherwise the details follow the settings-provided ids.
     */
    fun getSecondarySkuDetails() = extendedSkuIds?.let {
        Triple(
            skuDetails[it.first],
            skuDetails[it.second],
            skuDetails[it.third]
        )
    }

    fun isShowAllPlans() = showAllPlans

    fun updateView() {
        // The listener is always notified on the main thread. Callers from coroutines must already
        // be running there.
        LauncherUtil.assertMainThread()
        listener.onViewStateChanged(getPurchaseState())
    }

    override fun onChanged() {
        updateView()
    }

    fun shouldShowNewProLockedBackground(): Boolean {
        // Unlike the other config checks, a missing key counts as true here, so the result is
        // false only if the key is explicitly false and IAP is disabled.
        return (configManager.getBoolean("show_new_pro_locked_background") ?: true) ||
            FeatureFlags.instance.isIapEnabled()
    }

    fun isOnlySubPlanShown(): Boolean {
        return (configManager.getBoolean("only_show_sub_plan") ?: false) ||
            FeatureFlags.instance.isSubOnlyEnabled()
    }

}
