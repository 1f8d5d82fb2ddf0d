package app.purchase

import android.view.View
import dralalio.launcher.R

/**
 * Pro screen sheet when the purchases could not be verified; its button checks them again.
 */
internal class PurchaseErrorHandler(tpm: PurchaseView) : PurchaseSheet(tpm) {

    override fun onSheetDismissed() {
        progressText.run {
            visibility = View.VISIBLE
            text = activity.getText(R.string.purchase_verification_failed)
        }
        primaryButton?.run {
            visibility = View.VISIBLE
            text = activity.getText(R.string.purchase_try_again)
            setOnClickListener { purchaseState.refreshPurchases() }
        }
    }
}
