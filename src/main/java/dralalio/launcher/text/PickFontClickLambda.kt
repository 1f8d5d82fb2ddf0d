/*
 * Button callback that starts a file-open request through OpenFileIntentLauncher, using the host's
 * activity.
 */
package dralalio.launcher.text

import android.view.View
import dralalio.launcher.text.CustomFontManager.FontAddPrompt
import dralalio.launcher.dialog.SimpleDialogSheet
import dralalio.launcher.ui.BaseActivity
import java.lang.ref.WeakReference

class PickFontClickLambda(private val prompt: FontAddPrompt) : Function2<SimpleDialogSheet, View?, Unit> {
    override fun invoke(sheet: SimpleDialogSheet, view: View?) {
        // The cast requires the activity to be a BaseActivity; the launcher skips the request if
        // the WeakReference returns null.
        prompt.manager.host.withActivity { OpenFileIntentLauncher(WeakReference(it as BaseActivity)) }
    }
}
