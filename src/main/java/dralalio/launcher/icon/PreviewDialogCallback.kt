package dralalio.launcher.icon

import android.view.View
import dralalio.launcher.dialog.SimpleDialogSheet

/**
 * Apply action of the dots icon pack sheet: applies the pack, drawer-wide or to the dialog's item.
 */
internal class PreviewDialogCallback(private val dialog: IconPackDialog) : (SimpleDialogSheet, View?) -> Unit {
    override fun invoke(sheet: SimpleDialogSheet, view: View?) {
        dialog.factory.applyIconChoice(dialog.pack, dialog.info)
    }
}
