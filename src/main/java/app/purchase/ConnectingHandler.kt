package app.purchase

import android.view.View
import dralalio.launcher.R

/**
 * Pro screen sheet while the billing service connects: a progress circle and its message.
 */
internal class ConnectingHandler(tpm: PurchaseView) : PurchaseSheet(tpm) {

    override fun onSheetDismissed() {
        progressCircle.visibility = View.VISIBLE
        progressText.run {
            visibility = View.VISIBLE
            text = activity.getText(R.string.purchase_connecting)
        }
    }
}
