/*
 * Dialog button callback that ignores its sheet and view arguments and opens the font chooser
 * through the prompt's manager.
 */
package dralalio.launcher.text

import android.view.View
import dralalio.launcher.text.CustomFontManager.FontAddPrompt
import dralalio.launcher.dialog.SimpleDialogSheet

class ApplyFontLambda(private val prompt: FontAddPrompt) : Function2<SimpleDialogSheet, View?, Unit> {
    override fun invoke(sheet: SimpleDialogSheet, view: View?) {
        prompt.manager.launchFontChooser(prompt.launcherRoot)
    }
}
