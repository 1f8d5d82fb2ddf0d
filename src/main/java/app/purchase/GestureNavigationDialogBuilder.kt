package app.purchase

import android.view.View
import dralalio.launcher.R
import dralalio.launcher.dialog.SimpleSelectionItem
import dralalio.launcher.dialog.SimpleDialogSheet
import dralalio.launcher.util.UrlUtils

/**
 * Stateless object, so the same instance can be passed wherever a SimpleSelectionItem.DialogBuilder lambda
 * is expected.
 */
object GestureNavigationDialogBuilder : (SimpleSelectionItem.DialogBuilder) -> Unit {

    // Opens the gesture navigation help article from the dialog's host context
    object GestureHelpAction : (SimpleDialogSheet, View) -> Unit {
        override fun invoke(dialog: SimpleDialogSheet, view: View) {
            UrlUtils.openUrl(dialog.hostContext, "https://help.homescreen.example/article/7-gesture-navigation", view)
        }
    }

    override fun invoke(builder: SimpleSelectionItem.DialogBuilder) {
        with(builder) {
            title(R.string.dialog_gesture_navigation_title)

            message(R.string.dialog_gesture_navigation_message)

            // The help button runs GestureHelpAction; a separate dismiss button follows.
            button(
                text = R.string.button_more,
                clicker = GestureHelpAction,
            )

            dismissButton()
        }
    }
}
