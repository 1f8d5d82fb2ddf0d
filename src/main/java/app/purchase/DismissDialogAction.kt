package app.purchase

import android.view.View
import dralalio.launcher.dialog.SimpleDialogSheet

object DismissDialogAction : (SimpleDialogSheet, View?) -> Unit {

    override fun invoke(sheet: SimpleDialogSheet, view: View?) {
        // Clears the manager's dialog model, which closes this sheet; the clicked view is ignored.
        sheet.dismissModel()
    }
}
