/*
 * Fills a dialog builder telling the user the accessibility service is broken, with a title, a
 * message built from several strings, and a positive button that opens an OEM help page in a
 * custom tab, then shows the dialog.
 */
package dralalio.launcher.lock_screen

import android.content.Context
import app.purchase.show
import dralalio.launcher.R
import dralalio.launcher.dialog.SimpleSelectionItem
import dralalio.launcher.notification.NotificationDialogFactory
import dralalio.launcher.util.UrlLauncher

internal class AccessibilityBrokenDialog(
    private val context: Context,
) : (SimpleSelectionItem.DialogBuilder) -> Unit {

    override fun invoke(
        dialog: SimpleSelectionItem.DialogBuilder,
    ) {
        dialog.setTitleRes(R.string.accessibility_service_broken_title)

        // The URL is built once, before the button exists, and is captured by the click lambda.
        val link = NotificationDialogFactory.OemHelpLinks.buildDontKillMyAppUrl()

        val siteName = "dontkillmyapp.com"
        val appName = context.getString(R.string.app_name_untranslated)

        // The message is the link text with site and app names filled in, then, on a new line, the
        // restart hint in parentheses.
        val text = StringBuilder()
            .append(context.getString(R.string.dialog_notifications_broken_text_link, siteName, appName))
            .append('\n')
            .append('(')
            .append(context.getString(R.string.dialog_notifications_broken_text_restart))
            .append(')')

        dialog.setMessage(text)

        dialog.setPositiveButton(R.string.dialog_notifications_broken_button_link) { _, _ ->
            UrlLauncher.openCustomTab(context, link)
        }
        dialog.show()
    }
}
