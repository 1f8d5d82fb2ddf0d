/*
 * Click handler that opens a fixed help article in a custom tab through the sheet's context; the
 * clicked view is ignored.
 */
package dralalio.launcher.lock_screen

import android.view.View
import dralalio.launcher.dialog.SimpleDialogSheet
import dralalio.launcher.util.UrlLauncher

internal object HelpUrlOpener : (SimpleDialogSheet, View) -> Unit {

    override fun invoke(sheet: SimpleDialogSheet, button: View) {
        val link = "https://help.app.example/article/73-lock-screen-on-older-android-versions"

        UrlLauncher.openCustomTab(sheet.context, link)
    }
}
