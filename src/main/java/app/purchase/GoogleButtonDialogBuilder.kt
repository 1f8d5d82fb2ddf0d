/*
 * Fills a selection item's dialog with the Google button title, an explanatory message and a
 * single okay button.
 */
package app.purchase

import dralalio.launcher.R
import dralalio.launcher.dialog.SimpleSelectionItem

object GoogleButtonDialogBuilder : (SimpleSelectionItem.DialogBuilder) -> Unit {

    override fun invoke(builder: SimpleSelectionItem.DialogBuilder) {
        with(builder) {
            title(R.string.pref_google_button)

            message(R.string.dialog_google_button_text)

            // This is the only button added, since dismissButton() is not called here.
            button(R.string.button_okay)
        }
    }
}
