package dralalio.launcher.purchase.ui

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.TextView
import app.SubscriptionPeriod
import dralalio.launcher.R

// Keeps the view clear of the bottom system window inset.
internal object BottomInsetsMarginListener : (View, WindowInsets, Rect, Rect) -> Unit {
    override fun invoke(view: View, insets: WindowInsets, before: Rect, after: Rect) {
        val params = view.layoutParams as ViewGroup.MarginLayoutParams
        params.bottomMargin = insets.systemWindowInsetBottom
        // Reassigning the params triggers a new layout; changing the margin on its own would not
        // take effect.
        view.layoutParams = params
    }
}

internal class SubscriptionButtonUpdater(
    private val manageSubs: TextView,
    private val purchaseView: PurchaseView,
) {
    internal suspend fun updateButtonText() {
        manageSubs.setText(
            when (purchaseView.purchaseManager.getActivePurchasePeriod()) {
                SubscriptionPeriod.MONTHLY -> R.string.sub_button_upgrade_to_yearly
                SubscriptionPeriod.YEARLY -> R.string.sub_button_downgrade_to_monthly
                else -> return
            }
        )
    }
}
