/*
 * Hands the clicked view to the dialog config's action; the dialog argument is ignored, and a null
 * view throws.
 */
package dralalio.launcher.dialog

import android.view.View
import app.purchase.PurchaseModel

internal class DismissClickHandler(private val config: PurchaseModel.DialogConfig) : (SimpleDialogSheet, View?) -> Unit {
    override fun invoke(dialog: SimpleDialogSheet, v: View?) {
        this.onClick(dialog, v);
    }

    fun onClick(dialog: SimpleDialogSheet, v: View?) {
        this.config.action.invoke(v!!)
    }
}
