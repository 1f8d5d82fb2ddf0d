/*
 * Builds a plain-text report of the listener's active notifications once, at construction, and
 * exposes it as dump. buildDump writes a header with a disclaimer, device details and the
 * notification count. It then hands each StatusBarNotification to appendNotification, which
 * appends the notification's text, priority, category, every extra, the set flags and, where
 * present, ranking details, ending each entry with a blank line. A single Ranking instance is
 * reused for all entries.
 */
package dralalio.launcher.notification

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.text.TextUtils
import dralalio.launcher.R
import dralalio.launcher.util.SdkVersionFlags
import java.util.Objects

class NotificationDumper(private val context: Context, private val listener: NotificationListener) {

    /**
     * Must be declared before dump: property initializers run in order, and buildDump reads
     * ranking while dump is being initialized.
     */
    private val ranking = NotificationListenerService.Ranking()
    val dump: String = buildDump()

    private fun appendNotification(sbn: StatusBarNotification?, output: StringBuilder) {
        if (sbn == null) {
            return
        }
        val n = sbn.notification
        // A null notification is skipped silently, while null extras leave a one-line marker and
        // end the entry without its trailing blank line.
        if (n != null) {
            val extras = n.extras
            if (extras == null) {
                output.append("extras are null\n")
                return
            }

            // Header line: the package, then title and text, each preceded by " - " only when
            // non-empty.
            output.append(sbn.packageName)
            val title = extras.getString(Notification.EXTRA_TITLE)
            if (!TextUtils.isEmpty(title)) {
                output.append(" - ").append(title)
            }
            val text = extras.getCharSequence(Notification.EXTRA_TEXT)
            if (!TextUtils.isEmpty(text)) {
                output.append(" - ").append(text)
            }
            output.append('\n')

            output.append("prio: ")
                    .append(n.priority)
                    .append("\n")

            // PRIORITY_MIN (-2) and PRIORITY_LOW (-1) count as low; the default priority 0 prints
            // false.
            output.append("has low priority: ")
                    .append(n.priority == Notification.PRIORITY_MIN || n.priority == Notification.PRIORITY_LOW)
                    .append('\n')

            output.append("cat: ")
                    .append(n.category)
                    .append('\n')

            // Unlike the header, this prints the text even when it is empty, as long as it is not
            // null.
            if (text != null) {
                output.append("text: ")
                        .append(text)
                        .append('\n')
            }
            // Objects.toString writes "null" for a null value, so every key gets a line.
            for (key in extras.keySet()) {
                output.append(key)
                        .append(": ")
                        .append(Objects.toString(extras.get(key)))
                        .append('\n')
            }

            // One line per set flag in fixed order, with unlisted bits ignored; for example, flags
            // 34 (FLAG_ONGOING_EVENT 2 plus FLAG_NO_CLEAR 32) yields ongoing_event then no_clear.
            val flags = n.flags
            if (flags and Notification.FLAG_SHOW_LIGHTS != 0) {
                output.append("show_lights").append('\n')
            }
            if (flags and Notification.FLAG_ONGOING_EVENT != 0) {
                output.append("ongoing_event").append('\n')
            }
            if (flags and Notification.FLAG_INSISTENT != 0) {
                output.append("insistent").append('\n')
            }
            if (flags and Notification.FLAG_ONLY_ALERT_ONCE != 0) {
                output.append("only_alert_once").append('\n')
            }
            if (flags and Notification.FLAG_AUTO_CANCEL != 0) {
                output.append("auto_cancel").append('\n')
            }
            if (flags and Notification.FLAG_NO_CLEAR != 0) {
                output.append("no_clear").append('\n')
            }
            if (flags and Notification.FLAG_FOREGROUND_SERVICE != 0) {
                output.append("foreground_service").append('\n')
            }
            if (flags and Notification.FLAG_HIGH_PRIORITY != 0) {
                output.append("high_priority").append('\n')
            }
            if (flags and Notification.FLAG_LOCAL_ONLY != 0) {
                output.append("local_only").append('\n')
            }
            if (flags and Notification.FLAG_GROUP_SUMMARY != 0) {
                output.append("group_summary").append('\n')
            }

            if (SdkVersionFlags.isAtLeastApi26) {
                // Ranking fields are read only when matchesRanking returns true for this
                // notification; otherwise the entry has no ranking lines.
                if (listener.matchesRanking(sbn, ranking)) {
                    output.append("show: ")
                            .append(ranking.canShowBadge())
                            .append('\n')

                    output.append("filter: ")
                            .append(ranking.matchesInterruptionFilter())
                            .append('\n')

                    output.append("imp. expl.: ")
                            .append(ranking.importanceExplanation)
                            .append('\n')

                    val importance = ranking.importance
                    output.append("importance: ")
                            .append(importance)
                            .append('\n')
                    // True for IMPORTANCE_LOW (2) and below, including MIN, NONE and UNSPECIFIED;
                    // IMPORTANCE_DEFAULT (3) prints false.
                    output.append("low importance: ")
                            .append(importance <= NotificationManager.IMPORTANCE_LOW)
                            .append('\n')

                    if (SdkVersionFlags.isAtLeastApi28) {
                        val sentiment = ranking.userSentiment
                        output.append("sentiment: ")
                        // The three known sentiments print as words; any other value prints as its
                        // raw number.
                        when (sentiment) {
                            NotificationListenerService.Ranking.USER_SENTIMENT_NEGATIVE -> output.append("negative")
                            NotificationListenerService.Ranking.USER_SENTIMENT_NEUTRAL -> output.append("neutral")
                            NotificationListenerService.Ranking.USER_SENTIMENT_POSITIVE -> output.append("positive")
                            else -> output.append(sentiment)
                        }
                        output.append('\n')
                    }
                }
            }

            // A blank line separates entries.
            output.append('\n')
        }
    }

    private fun buildDump(): String {
        val output = StringBuilder()
        // If the active notifications cannot be read, the report still builds, with a count of
        // zero and no entries.
        val notifications = try {
            listener.activeNotifications
        } catch (e: Exception) {
            emptyArray<StatusBarNotification>()
        }
        // Build.PRODUCT is labelled Device and Build.BRAND Manufacturer; the Android version is
        // the numeric SDK level.
        output.append(context.getString(R.string.dialog_notif_log_disclaimer)).append('\n')
        output.append("\nDevice: ").append(Build.PRODUCT)
        output.append("\nManufacturer: ").append(Build.BRAND)
        output.append("\nAndroid version: ").append(Build.VERSION.SDK_INT)
        output.append("\nNo. of visible notifications: ").append(notifications.size)
        output.append('\n').append('\n')
        for (sbn in notifications) {
            appendNotification(sbn, output)
        }
        return output.toString()
    }
}
