package app.purchase

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import dralalio.launcher.R
import dralalio.launcher.dialog.DialogManager
import dralalio.launcher.dialog.SimpleSelectionItem
import dralalio.launcher.util.ShareHelper

/** Shares the launcher's store page through the system share sheet. */
fun ShareHelper.shareApp(context: Context) {
    val link = "https://play.google.com/store/apps/details?id=${context.packageName}"
    share(
        context,
        context.getString(R.string.share_app_text, link),
        context.getString(R.string.app_name),
        context.getString(R.string.pref_share)
    )
}

/** Opens a mail to the developers in the user's mail app. */
fun ShareHelper.sendMail(context: Context) {
    val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + context.getString(R.string.contact_mail_address)))
        .putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
        context.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        ErrorLogger.showAppNotAvailable(context)
    }
}

/** The credits dialog's name for [DialogManager.showSheet]. */
fun DialogManager.showDialog(configure: SimpleSelectionItem.DialogBuilder.() -> Unit) =
    showSheet(configure = configure)

/** One translator of the remote-config list, as the credits show it. */
object TranslatorNameFormatter : (String) -> CharSequence {
    override fun invoke(name: String): CharSequence = name.trim()
}

/** One community moderator of the remote-config list, as the credits show it. */
object ModeratorNameFormatter : (String) -> CharSequence {
    override fun invoke(name: String): CharSequence = name.trim()
}

/** Shows the sheet that [builder] fills in. */
fun DialogManager.show(builder: SimpleSelectionItem.DialogBuilder.() -> Unit) =
    showSheet(configure = builder)
