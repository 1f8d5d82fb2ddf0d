package app.purchase

import android.view.View
import dralalio.launcher.ui.BaseActivity
import dralalio.launcher.util.BRException
import java.lang.ref.WeakReference
import java.util.Collections
import kotlinx.coroutines.launch

/**
 * Quick purchase flow: starts the billing flow for the quick-purchase SKU, then opens the pro activity.
 */
internal class OpenQuickPurchaseFlowLambda(
    private val model: PurchaseModel,
    private val viewRef: WeakReference<View>,
    private val request: ProActivityRequest
) : (WeakReference<BaseActivity>) -> Unit {

    override fun invoke(activityRef: WeakReference<BaseActivity>) {
        launchQuickPurchase(activityRef)
    }

    fun launchQuickPurchase(activityRef: WeakReference<BaseActivity>) {
        model.eventBus.launch {
            try {
                // Falls back to skuIds when settings, content or its value is null.
                val sku = model.settings?.content?.first ?: model.skuIds.first
                val result = model.querySkuDetails(Collections.singletonList(sku), true)
                // If the activity is gone after the query, this returns before the pro activity is
                // opened too.
                val activity = activityRef.get() ?: return@launch
                if (result.isNotEmpty()) {
                    model.launchBillingFlow(activity, result.first())
                }
            } catch (e: BRException) {
                // Billing errors fall through to opening the pro activity.
            }
            // Reached after a billing launch, an empty result or a BRException; any other
            // exception skips it.
            model.openProActivity(viewRef.get(), request)
        }
    }
}
