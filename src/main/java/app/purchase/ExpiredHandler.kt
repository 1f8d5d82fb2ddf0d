package app.purchase

import android.view.View
import dralalio.launcher.R

/**
 * Pro screen sheet for a lapsed subscription; its button opens the primary plan again.
 */
internal class ExpiredHandler(tpm: PurchaseView) : PurchaseSheet(tpm) {

    override fun onSheetDismissed() {
        headerTextView?.run {
            visibility = View.VISIBLE
            text = activity.getText(R.string.purchase_subscription_expired)
        }
        primaryButton?.run {
            visibility = View.VISIBLE
            text = activity.getText(R.string.purchase_resubscribe)
            setOnClickListener { viewModel.openPrimarySkuDialog() }
        }
    }
}
