/*
 * Wraps a notification action or a RemoteActionCompat into one shape with a title, a loaded icon
 * and a PendingIntent. The factories differ: bufferUntil loads the icon, send drops it and returns
 * null for an untitled action, and Loop comes from a remote action and leaves sourceAction null,
 * so it can never match a reply action by source.
 */
package dralalio.launcher.notification

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.app.RemoteActionCompat

class NotificationAction private constructor(
    val sourceAction: Notification.Action?,
    val title: CharSequence?,
    val icon: Drawable?,
    val actionIntent: PendingIntent?
) {

    companion object {
        fun bufferUntil(action: Notification.Action, context: Context) = NotificationAction(
            action,
            action.title,
            action.getIcon()?.loadDrawable(context),
            action.actionIntent
        )

        fun send(action: Notification.Action) =
            if (action.title != null) {
                NotificationAction(
                    action,
                    action.title,
                    null,
                    action.actionIntent
                )
            } else null

        fun Loop(remoteAction: RemoteActionCompat, context: Context) = NotificationAction(
            null,
            remoteAction.title,
            try {
                // A NullPointerException while loading the icon is caught here, and the chip is
                // then built with no icon.
                remoteAction.icon.loadDrawable(context)
            } catch (e: NullPointerException) {
                null
            },
            remoteAction.actionIntent
        )
    }

}
