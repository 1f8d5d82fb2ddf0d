package dralalio.launcher.core

import app.purchase.ItemInfo

/**
 * Told by [FirstStartTask] when the installed apps have been loaded into the database.
 */
fun interface LauncherDependencies {
    fun onAppsLoaded(items: List<ItemInfo>, systemState: SystemStateChecker)
}
