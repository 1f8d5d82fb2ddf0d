/*
 * Captures a notification's ranking attributes once at construction so that two snapshots can be
 * compared to detect a change. Attributes missing on older API levels get fixed defaults: badge
 * allowed, not suspended, null channel data and sentiment, no user-set importance, empty smart
 * lists, and importance mapped from the legacy priority. equals and hashCode cover the same
 * fields, but compare smart replies and actions only by count.
 */
package dralalio.launcher.notification

import android.app.Notification
import android.app.NotificationManager
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import dralalio.launcher.util.SdkVersionFlags

class NotificationSnapshot(
    notification: StatusBarNotification,
    ranking: NotificationListenerService.Ranking
) {
    val canShowBadge: Boolean
    val suspended: Boolean
    /**
     * Private but still part of equals and hashCode.
     */
    private val interruptionFilterMatched: Boolean
    val channelId: String?
    val parentChannelId: String?
    private val channelName: CharSequence?
    val hasUserSetImportance: Boolean
    private val userSentiment: Int?
    val smartReplies: List<CharSequence>
    val smartActions: List<Notification.Action>
    val importance: Int

    init {
        canShowBadge = if (SdkVersionFlags.isAtLeastApi26) ranking.canShowBadge() else true
        suspended = if (SdkVersionFlags.isAtLeastApi28) ranking.isSuspended() else false
        interruptionFilterMatched = ranking.matchesInterruptionFilter()
        // Channel id, parent id and name stay null below their API levels, and equals treats two
        // nulls as matching.
        channelId = if (SdkVersionFlags.isAtLeastApi26) ranking.channel.id else null
        parentChannelId = if (SdkVersionFlags.isAtLeastApi30) ranking.channel.parentChannelId else null
        channelName = if (SdkVersionFlags.isAtLeastApi26) ranking.channel.name else null
        hasUserSetImportance = if (SdkVersionFlags.isAtLeastApi29) ranking.channel.hasUserSetImportance() else false
        userSentiment = if (SdkVersionFlags.isAtLeastApi28) ranking.userSentiment else null
        // A null list from the ranking becomes empty, so the size checks in equals never see null.
        smartReplies = if (SdkVersionFlags.isAtLeastApi29)
            (ranking.smartReplies ?: emptyList())
        else emptyList()
        smartActions = if (SdkVersionFlags.isAtLeastApi29)
            (ranking.smartActions ?: emptyList())
        else emptyList()
        importance = if (SdkVersionFlags.isAtLeastApi26)
            // Before API 26, importance comes from the notification's own priority through
            // importanceFromPriority.
            ranking.importance else importanceFromPriority(notification.notification.priority)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is NotificationSnapshot) return false

        // Only counts are compared, so two snapshots holding different replies or actions of the
        // same number are equal; these cheap size checks run first.
        if (smartActions.size != other.smartActions.size) return false
        if (smartReplies.size != other.smartReplies.size) return false

        if (canShowBadge != other.canShowBadge) return false
        if (suspended != other.suspended) return false
        if (interruptionFilterMatched != other.interruptionFilterMatched) return false
        if (channelId != other.channelId) return false
        if (parentChannelId != other.parentChannelId) return false
        if (channelName != other.channelName) return false
        if (hasUserSetImportance != other.hasUserSetImportance) return false
        if (userSentiment != other.userSentiment) return false
        if (importance != other.importance) return false

        return true
    }

    /**
     * Mixes the same fields as equals with the multiply-by-31 pattern, using sizes for the two
     * lists, so equal snapshots hash alike.
     */
    override fun hashCode(): Int {
        var result = canShowBadge.hashCode()
        result = 31 * result + suspended.hashCode()
        result = 31 * result + interruptionFilterMatched.hashCode()
        result = 31 * result + (channelId?.hashCode() ?: 0)
        result = 31 * result + (parentChannelId?.hashCode() ?: 0)
        result = 31 * result + (channelName?.hashCode() ?: 0)
        result = 31 * result + hasUserSetImportance.hashCode()
        // A null sentiment hashes as 0, matching the null-safe comparison in equals.
        result = 31 * result + (userSentiment ?: 0)
        result = 31 * result + smartReplies.size
        result = 31 * result + smartActions.size
        result = 31 * result + importance
        return result
    }

    companion object {
        /**
         * Both MAX and HIGH collapse to IMPORTANCE_HIGH, and any value outside the five known
         * priorities falls back to IMPORTANCE_MIN.
         */
        fun importanceFromPriority(priority: Int): Int {
            return when (priority) {
                Notification.PRIORITY_MAX -> NotificationManager.IMPORTANCE_HIGH
                Notification.PRIORITY_HIGH -> NotificationManager.IMPORTANCE_HIGH
                Notification.PRIORITY_DEFAULT -> NotificationManager.IMPORTANCE_DEFAULT
                Notification.PRIORITY_LOW -> NotificationManager.IMPORTANCE_LOW
                Notification.PRIORITY_MIN -> NotificationManager.IMPORTANCE_MIN
                else -> NotificationManager.IMPORTANCE_MIN
            }
        }

    }
}
