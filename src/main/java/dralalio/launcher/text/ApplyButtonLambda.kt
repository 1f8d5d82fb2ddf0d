/*
 * Positive-button handler for the Niagara font dialog that switches the stored font type to 3 and
 * applies it.
 */
package dralalio.launcher.text

import android.view.View
import dralalio.launcher.dialog.SimpleDialogSheet
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ApplyButtonLambda(private val builder: NiagaraFontDialogBuilder) :
    Function2<SimpleDialogSheet, View?, Unit> {
    override fun invoke(sheet: SimpleDialogSheet, view: View?) {
        if (builder.manager.fontType != 3) {
            builder.launcherRoot.launch {
                // After a 300 ms coroutine delay, the type is saved before applyFont runs; if the
                // type already equals 3, no coroutine is launched.
                delay(300)

                builder.manager.saveFontType(3)

                builder.manager.applyFont()
            }
        }
    }
}
