package common

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import dralalio.launcher.core.LauncherRoot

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

    fun start() {
        @Suppress("DEPRECATION")
        launcher.context.registerReceiver(receiver, IntentFilter(Intent.ACTION_WALLPAPER_CHANGED))
        // The check only recomputes the theme when the wallpaper id differs from the stored one.
        launcher.themeProvider.refreshWallpaper()
    }
}
