/*
 * Same false-only reopening as DismissOnCancelLambda, but it reads the manager and launcher root
 * from a FontAddPrompt instead of the dialog builder.
 */
package dralalio.launcher.text

import dralalio.launcher.text.CustomFontManager.FontAddPrompt
import dralalio.launcher.dialog.SimpleDialogSheet

class FontPickerDismissLambda(private val prompt: FontAddPrompt) : Function2<SimpleDialogSheet, Boolean, Unit> {
    override fun invoke(sheet: SimpleDialogSheet, b: Boolean) {
        if (!b) {
            prompt.manager.launchFontChooser(prompt.launcherRoot)
        }
    }
}
