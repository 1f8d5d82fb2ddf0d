package dralalio.launcher.notification

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.View
import app.purchase.ErrorLogger
import dralalio.launcher.core.LauncherScreen

/**
 * The notification-dots setting and the notification-listener access it needs, as the notification
 * dialogs see them; the companion opens the system screens where the user grants them.
 */
interface NotificationAccess {
    /** The launcher's dots preference (dralalio.launcher.key.NOTIFICATION_DOTS). */
    fun isDotsEnabled(): Boolean

    /** True when the user has granted the launcher's notification listener access. */
    fun isListenerAvailable(): Boolean

    fun setDotsEnabled(screen: LauncherScreen, enabled: Boolean)

    /** The diagnostic dump of the connected listener's notifications; null while none is connected. */
    val listenerHelper: NotificationDumper?

    companion object {
        /**
         * Opens the notification-listener access settings, with the launcher's listener highlighted.
         */
        fun openSettings(context: Context, view: View?) {
            val component = NotificationListener.getComponentName(context).flattenToString()
            val args = Bundle()
            args.putString(":settings:fragment_args_key", component)
            val intent = Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
                .putExtra(":settings:fragment_args_key", component)
                .putExtra(":settings:show_fragment_args", args)
            start(context, intent, view)
        }

        /**
         * Opens the system notification settings at the notification-dots switch.
         */
        fun openDotsSettings(context: Context, view: View?) {
            val args = Bundle()
            args.putString(":settings:fragment_args_key", "notification_badging")
            val intent = Intent("android.settings.NOTIFICATION_SETTINGS")
                .putExtra(":settings:fragment_args_key", "notification_badging")
                .putExtra(":settings:show_fragment_args", args)
            start(context, intent, view)
        }

        private fun start(context: Context, intent: Intent, view: View?) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            view?.let {
                val location = IntArray(2)
                it.getLocationOnScreen(location)
                intent.sourceBounds = android.graphics.Rect(
                    location[0], location[1], location[0] + it.width, location[1] + it.height
                )
            }
            try {
                context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                ErrorLogger.showAppNotAvailable(context)
            }
        }
    }
}
