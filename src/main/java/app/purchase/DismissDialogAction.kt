package app.purchase

import android.view.View
import dralalio.launcher.dialog.SimpleDialogSheet

object DismissDialogAction : (SimpleDialogSheet, View) -> Unit {

    override fun invoke(sheet: SimpleDialogSheet, view: View) {
        // Sets the model's active dialog to null; the clicked view is ignored.
        sheet.controller.model.setActiveDialog(null)
    }
}
