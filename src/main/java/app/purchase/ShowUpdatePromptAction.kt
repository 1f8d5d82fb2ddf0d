/*
 * Sets up a dialog builder as an update prompt with a title, a positive button that dismisses the
 * sheet, and a negative button.
 */
package app.purchase

import dralalio.launcher.R
import dralalio.launcher.dialog.SimpleSelectionItem

object ShowUpdatePromptAction : (SimpleSelectionItem.DialogBuilder) -> Unit {

    override fun invoke(builder: SimpleSelectionItem.DialogBuilder) {
        builder.title(R.string.update_prompt_title)
        builder.positiveButton(R.string.update_prompt_positive, onClick = DismissDialogAction)
        builder.negativeButton()
    }
}
