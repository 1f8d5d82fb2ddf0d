package dralalio.launcher.notification

/**
 * One entry of the notification history: the notification's key and title, and when it was posted
 * and removed.
 */
class NotificationRecord(
    val key: String,
    val title: String,
    val startTime: Long,
    val endTime: Long,
)
