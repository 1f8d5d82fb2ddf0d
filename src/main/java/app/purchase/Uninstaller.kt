package app.purchase

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import dralalio.launcher.core.LauncherContext

/**
 * Asks the system to uninstall each package of [entries] (ACTION_DELETE), for the user whose
 * serial number the entry carries in its timestamp field. Starts at once.
 */
class Uninstaller(launcher: LauncherContext, entries: List<PackageEntry>) {
    init {
        val context = launcher.context
        for (entry in entries) {
            val intent = Intent(Intent.ACTION_DELETE, Uri.fromParts("package", entry.name, null))
                .putExtra(Intent.EXTRA_USER, launcher.userManager.getUserForSerialNumber(entry.timestamp))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try {
                context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                ErrorLogger.showAppNotAvailable(context)
            }
        }
    }
}
