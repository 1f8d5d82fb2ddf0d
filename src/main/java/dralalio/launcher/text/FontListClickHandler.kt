package dralalio.launcher.text

import android.view.View
import app.purchase.ArityLambda
import app.purchase.TwoArgFunction
import dralalio.launcher.dialog.LauncherDialog

/**
 * Click callback of the font dialog: hands the captured value of the
 * enclosing dialog builder back to the font manager.
 */
private class FontListClickHandler(
    private val owner: NiagaraFontDialogBuilder
) : ArityLambda(2), TwoArgFunction {
    override fun invoke(dialog: Any?, view: Any?): Any? {
        // Null arguments pass through; a non-null argument of another type throws
        // ClassCastException.
        onItemClick(dialog as LauncherDialog?, view as View?)
        return Unit
    }

    fun onItemClick(
        dialog: LauncherDialog?,
        view: View?
    ) {
        val builder = owner
        // The clicked dialog and view are ignored.
        builder.fontManager.dismissWith(builder.controller)
    }
}
