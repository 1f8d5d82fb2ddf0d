/*
 * Checked-state callback that the Niagara font dialog builder registers.
 */
package dralalio.launcher.text

import dralalio.launcher.dialog.SimpleDialogSheet

class DismissOnCancelLambda(private val builder: NiagaraFontDialogBuilder) :
    Function2<SimpleDialogSheet, Boolean, Unit> {
    override fun invoke(sheet: SimpleDialogSheet, b: Boolean) {
        // Only a false flag reopens the font chooser; true does nothing.
        if (!b) {
            builder.manager.launchFontChooser(builder.launcherRoot)
        }
    }
}
