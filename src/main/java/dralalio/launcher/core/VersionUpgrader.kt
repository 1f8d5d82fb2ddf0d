/*
 * Brings launcher data forward after an upgrade by running each migration whose threshold exceeds
 * fromVersion, then storing versionName in preferences. The checks are independent, so upgrading
 * from 380 runs all three steps in order.
 */
package dralalio.launcher.core

import app.purchase.ReinitItemInfoTask
import app.purchase.TimestampedName
import dralalio.launcher.shortcut.UpdateShortcutTask
import dralalio.launcher.util.SdkVersionFlags
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class VersionUpgrader(private val fromVersion: Int,
                               private val launcher: LauncherRoot,
                               private val versionName: Int) {

    suspend fun invoke() {
        if (fromVersion < 381) {
            launcher.lockScreen.determineUseWorkaroundAutomatically()
        }
        // The shortcut rebuild also needs API 25 or higher, so an upgrade from 385 on API 24 skips
        // it.
        if (fromVersion < 390 && SdkVersionFlags.isAtLeastApi25) {
            // Stored shortcuts are read on the IO dispatcher and reduced to class-name and
            // creation-time pairs.
            val shortcuts = withContext(Dispatchers.IO) {
                launcher.shortcuts.dao.getAll().map { TimestampedName(it.className, it.createdAt) }.toList()
            }
            UpdateShortcutTask(launcher, launcher.appLoader, shortcuts, true, false).doInBackground()
        }
        if (fromVersion < 392) {
            ReinitItemInfoTask(launcher, ReinitItemInfoTask.ReinitType.APP_ALL_PROPERTIES, false).doInBackground()
        }
        launcher.sharedPreferences
            .edit()
            .putInt("dralalio.launcher.key.VERSION_NAME", versionName)
            .apply()
    }
}
