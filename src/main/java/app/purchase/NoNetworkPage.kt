/*
 * When the sheet is dismissed, shows the progress circle and the no-network message and, from API
 * 29, a button that calls the verifier's openInternetSettings().
 */
package app.purchase

import android.view.View
import dralalio.launcher.R
import dralalio.launcher.util.SdkVersionFlags

internal class NoNetworkPage(tpm: PurchaseView): PurchaseSheet(tpm) {
    private val presenter: NetworkMonitor = viewModel.verifier

    override fun onSheetDismissed() {
        progressCircle.visibility = View.VISIBLE

        progressText.run {
            visibility = View.VISIBLE
            text = activity.getText(R.string.error_no_network)
        }

        // Below API 29, or when primaryButton is null, the button is left untouched.
        if (SdkVersionFlags.isAtLeastApi29) {
            primaryButton?.run {
                visibility = View.VISIBLE
                text = activity.getText(R.string.error_no_network_button)
                setOnClickListener {
                    presenter.openInternetSettings()
                }
            }
        }
    }
}
