package common

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.notification.NotificationItem
import dralalio.launcher.notification.NotificationListener

/**
 * Keeps the launcher's wallpaper theme in step with the wallpaper: checks it once at start and
 * again whenever the system reports a new wallpaper.
 */
class WallpaperController(private val launcher: LauncherRoot) {

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            launcher.themeProvider.refreshWallpaper()
        }
    }

    /**
     * Dismisses [item] in the system through the connected notification listener; false when no
     * listener is connected.
     */
    fun drawer(item: NotificationItem): Boolean =
        NotificationListener.getConnectedListener()?.cancelNotificationFor(item) ?: false

    fun start() {
        @Suppress("DEPRECATION")
        launcher.context.registerReceiver(receiver, IntentFilter(Intent.ACTION_WALLPAPER_CHANGED))
        // The check only recomputes the theme when the wallpaper id differs from the stored one.
        launcher.themeProvider.refreshWallpaper()
    }
}
