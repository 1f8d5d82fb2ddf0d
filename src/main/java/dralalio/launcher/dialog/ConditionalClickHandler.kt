/*
 * Forwards a click to the optional callback with true only when the handler is not blocked and the
 * purchase snapshot is ready; otherwise the click does nothing.
 */
package dralalio.launcher.dialog

import android.view.View
import app.purchase.PurchaseModel

internal class ConditionalClickHandler(
        private val blocked: Boolean,
        private val model: PurchaseModel, private
        val callback: ((SimpleDialogSheet, Boolean) -> Unit)?) : (SimpleDialogSheet, View?) -> Unit {
    override fun invoke(dialog: SimpleDialogSheet, v: View?) {
        this.onClick(dialog, v)
    }

    fun onClick(dialog: SimpleDialogSheet, v: View?) {
        if (!blocked && model.snapshot.isReady) {
            callback?.invoke(dialog, true)
        }
    }

}
