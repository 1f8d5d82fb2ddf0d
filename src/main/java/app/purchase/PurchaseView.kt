package app.purchase

import dralalio.launcher.dialog.DialogHost

/**
 * The Pro screen as its backgrounds and sheets see it: the dialog host they draw into and the
 * helper that holds the purchase state.
 */
interface PurchaseView : DialogHost {
    val uiHelper: PurchaseUiHelper

    /**
     * Returns once the running state transition has finished.
     */
    suspend fun waitToClose()
}
