package dralalio.launcher.notification

import android.content.Context
import android.os.UserManager

/**
 * One entry of the notification history: the notification's key, its package (title, the name shown
 * when no app of it is stored), when it was posted (startTime) and its user's serial number (endTime,
 * with which DumpHistoryContinuation looks up the app).
 */
class NotificationRecord(
    val key: String,
    val title: String,
    val startTime: Long,
    val endTime: Long,
) {
    companion object {
        /** The notifications the connected listener keeps (its tracker), oldest first; none while no listener is connected. */
        fun history(context: Context): List<NotificationRecord> {
            val users = context.getSystemService(UserManager::class.java)
            return NotificationListener.getConnectedListener()?.repository?.getAllGroups().orEmpty()
                .flatMap { it.getItems() }.map { it.getStatusBarNotification() }.sortedBy { it.postTime }
                .map { NotificationRecord(it.key, it.packageName, it.postTime, users.getSerialNumberForUser(it.user)) }
        }
    }
}
