package app.purchase

import dralalio.launcher.core.LauncherScreen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The activities of these packages are gone while the packages may still be there (disabled): their
 * App rows are kept and marked with bit 0x100 and the time. AppsChangedTask hides a row that has
 * been marked so for three days; an activity that comes back clears the mark (see
 * AppEntityInitializer.updateApp).
 */
class DisableItemsTask(
    private val launcher: LauncherScreen,
    private val items: List<TimestampedName>,
) {
    init {
        launcher.launch {
            withContext(Dispatchers.IO) {
                markApps(launcher, items) { initializer, app -> initializer.setHidden(app, true) }
            }.dispatchChanges()
        }
    }
}

/**
 * Applies mark to every stored app of the given packages (name and user serial), writes the rows
 * back and rebinds the model's items to them. A failure on one package is reported and the others
 * still run.
 */
internal fun markApps(
    launcher: LauncherScreen,
    items: List<TimestampedName>,
    mark: (AppEntityInitializer, AppShortcut) -> Unit,
): ChangeTracker {
    val launcherDao = launcher.database.launcherDao()
    val changes = ChangeTracker(launcher)
    val initializer = AppEntityInitializer(launcher)
    for ((packageName, user) in items) {
        try {
            val apps = launcherDao.getAppsByKey(packageName, user)
            apps.forEach { mark(initializer, it) }
            launcherDao.updateAll(apps)
            for (app in apps) {
                val item = launcher.launcherModel.getPageLocked(app.id) ?: continue
                changes.addChild(ChangeTracker.ItemPlacement(item, app), true)
            }
        } catch (e: Exception) {
            ErrorLogger.reportError(e)
        }
    }
    return changes
}
