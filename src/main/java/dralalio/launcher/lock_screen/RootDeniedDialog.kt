/*
 * Fills a dialog builder with the root-denied title and lock screen text, plus a help button whose
 * click is handled by HelpUrlOpener, then shows the dialog.
 */
package dralalio.launcher.lock_screen

import app.purchase.setPositiveButton
import app.purchase.show
import dralalio.launcher.R
import dralalio.launcher.dialog.SimpleSelectionItem

internal object RootDeniedDialog : (SimpleSelectionItem.DialogBuilder) -> Unit {

    override fun invoke(
        dialog: SimpleSelectionItem.DialogBuilder,
    ) {
        dialog.setTitleRes(R.string.root_access_denied)
        dialog.setMessageRes(R.string.root_access_denied_lock_screen_text)

        dialog.setPositiveButton(R.string.button_help, onClick = HelpUrlOpener)
        dialog.show()
    }
}
