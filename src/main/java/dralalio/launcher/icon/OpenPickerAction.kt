package dralalio.launcher.icon

import android.view.View
import dralalio.launcher.dialog.SimpleDialogSheet

/**
 * Cancel action of the dots icon pack sheet: goes back to the pack picker.
 */
internal class OpenPickerAction(private val dialog: IconPackDialog) : (SimpleDialogSheet, View?) -> Unit {
    override fun invoke(sheet: SimpleDialogSheet, view: View?) {
        dialog.factory.showIconPicker()
    }
}
