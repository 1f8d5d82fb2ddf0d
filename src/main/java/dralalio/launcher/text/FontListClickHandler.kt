package dralalio.launcher.text

import android.view.View
import dralalio.launcher.dialog.LauncherDialog

/**
 * Click callback of the font dialog: hands the captured value of the
 * enclosing dialog builder back to the font manager.
 */
internal class FontListClickHandler(
    private val owner: NiagaraFontDialogBuilder
) : (LauncherDialog, View?) -> Unit {
    override fun invoke(dialog: LauncherDialog, view: View?) {
        onItemClick(dialog, view)
    }

    fun onItemClick(
        dialog: LauncherDialog?,
        view: View?
    ) {
        val builder = owner
        // The clicked dialog and view are ignored.
        builder.manager.launchFontChooser(builder.launcherRoot)
    }
}
