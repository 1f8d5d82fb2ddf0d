package app.purchase

import dralalio.launcher.dialog.DialogHost

/**
 * The Pro screen as its backgrounds and sheets see it: the dialog host they draw into and the
 * helper that holds the purchase state.
 */
interface PurchaseView : DialogHost {
    val uiHelper: PurchaseUiHelper

    /**
     * The shown sheet's height: the background keeps its content clear of it.
     */
    fun onVisibilityChanged(visibility: Int)

    /**
     * Fails unless [uiHelper] is set: the screen's pages are built only after its onCreate.
     */
    fun ensureInitialized() {
        uiHelper
    }

    /**
     * Returns once the running state transition has finished.
     */
    suspend fun waitToClose()
}
