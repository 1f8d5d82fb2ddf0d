package app.purchase

import android.view.View
import dralalio.launcher.R

/**
 * Pro screen sheet once Pro is unlocked; its button closes the screen.
 */
internal class PurchasedHandler(tpm: PurchaseView) : PurchaseSheet(tpm) {

    override fun onSheetDismissed() {
        headerTextView?.run {
            visibility = View.VISIBLE
            text = activity.getText(R.string.purchase_pro_unlocked)
        }
        primaryButton?.run {
            visibility = View.VISIBLE
            text = activity.getText(R.string.purchase_done)
            setOnClickListener { activity.finish() }
        }
    }
}
