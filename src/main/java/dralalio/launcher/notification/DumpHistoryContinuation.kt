/*
 * Builds a plain-text notification history and shows it in a sheet dialog, one entry per record
 * giving its relative start time, resolved package name and key.
 */
package dralalio.launcher.notification

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun NotificationDialogFactory.DumpHistoryContinuation() {
    val database = launcher.database.launcherDao()

    val sb = StringBuilder()
    for (record in NotificationRecord.history(context)) {
        // Look up a readable name for the record, falling back to its title
        val packageName = withContext(Dispatchers.IO) {
            // Runs on the IO dispatcher once per record and keeps only the first matching app.
            database.getAppsByKey(record.title, record.endTime).firstOrNull()?.packageName ?: record.title
        }

        sb
            .append(RelativeTime(context, record.startTime, false).text)
            .append(" ")
            .append(packageName)
            .append(" - ")
            .append(record.key)
            .append("\n\n")
    }

    // Shown only after every record is resolved, so an empty history gives an empty message.
    launcher.dialogManager.showSheet {
        setTitleOverride("Notification history")
        setMessage(sb.toString())
    }
}
