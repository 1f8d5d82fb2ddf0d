/*
 * Brings the stored launcher apps in line with the activities currently found for each
 * package/user entry, working off the main thread. Creating the task starts a coroutine on the
 * launcher that runs doInBackground on the IO dispatcher and then calls dispatchChanges on the
 * ChangeTracker it returns. doInBackground first deletes stored apps whose activity is no longer
 * listed. It then inserts or updates one app row per found activity and, for each, refreshes that
 * app's shortcuts through updateShortcuts. Failures are passed to ErrorLogger and the run goes on,
 * so ChangeTracker holds only the steps that succeeded.
 */
package app.purchase

import android.content.ComponentName
import android.content.pm.LauncherActivityInfo
import dralalio.launcher.core.LauncherScreen
import dralalio.launcher.shortcut.ShortcutInfo3
import dralalio.launcher.shortcut.ShortcutLookup
import dralalio.launcher.shortcut.ShortcutMapper
import dralalio.launcher.util.BuildFlags
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class InsertToDbTask(
    private val launcher: LauncherScreen,
    private val layoutHost: LayoutHost,
    private val packageUsers: List<PackageEntry>
) {
    /**
     * The database handle is read once, when the task is built, and shared by both methods.
     */
    private val database = launcher.database

    /**
     * Records changes in the ChangeTracker shared with doInBackground, so the dispatch that
     * follows includes shortcut updates.
     */
    private fun updateShortcuts(changes: ChangeTracker, appShortcut: AppShortcut) {
        // The rest of this method runs only when BuildFlags.isAtLeastApi25 is false.
        if (BuildFlags.isAtLeastApi25) {
            return
        }
        // Shortcuts are looked up by the app's component, built from its package and class name.
        val queryShortcuts = ShortcutLookup.query(launcher, ComponentName(appShortcut.appPackageName, appShortcut.appClassName))
        val shortcutDao = database.getShortcutDao()
        if (queryShortcuts.isEmpty()) {
            return
        }
        val shortcutMapper = ShortcutMapper(launcher)
        for (data in queryShortcuts) {
            try {
                // Each query result gets its own try block, so one failing shortcut doesn't stop
                // the others.
                val shortcut = shortcutMapper.fromAppInfo(data, false)
                val findShortcutByKey = shortcutDao.getShortcutByKey(shortcut.label, shortcut.targetUri, data.timestamp)
                // A stored match on label, target URI and timestamp keeps its label override and
                // is updated from the mapped copy. Otherwise the mapped shortcut is written.
                if (findShortcutByKey != null) {
                    // The stored intentAction is passed as the label override only when bit 0x80
                    // of the stored iconRes is set; otherwise null is passed.
                    shortcutMapper.setLabelOverride(shortcut, findShortcutByKey.intentAction.takeIf { findShortcutByKey.iconRes and 0x80 != 0 })
                    shortcut.shortcutId = findShortcutByKey.shortcutId
                    shortcutDao.removeShortcut(shortcut)
                    val shortcutItem: ShortcutInfo3? = launcher.launcherModel.findShortcut(findShortcutByKey.shortcutId)
                    if (shortcutItem != null) {
                        // The second argument is true when the mapped intentAction differs from
                        // the stored one.
                        changes.addChild(
                            ChangeTracker.ShortcutEntry(shortcutItem, shortcut), 
                            shortcut.intentAction != findShortcutByKey.intentAction
                        )
                    }
                } else {
                    shortcutDao.updateShortcut(shortcut)
                }
            } catch (e: Exception) {
                ErrorLogger.reportError(e)
            }
        }
    }

    private suspend fun doInBackground(): ChangeTracker {
        val launcherDao = database.getLauncherDao()
        val changes = ChangeTracker(launcher)
        // Collects item ids of stored apps that have no matching activity; this list feeds the
        // deletions below.
        val DeleteId = ArrayList<Int>()
        val activities = ArrayList<LauncherActivityInfo>()
        for (packageUser in packageUsers) {
            // If no user matches the serial, the activity list is empty, so every stored app under
            // that name and serial is marked for deletion.
            val userForSerialNumber = launcher.userProfiles.getUserForSerialNumber(packageUser.timestamp)
            val activityList = if (userForSerialNumber == null) {
                emptyList()
            } else {
                layoutHost.getActivityList(packageUser.name, userForSerialNumber)
            }
            // Description of the package's activities; built but not logged
            val sb = StringBuilder()
            sb.append("packageUser: ")
            sb.append(packageUser)
            sb.append(" activityList: ")
            sb.append(activityList)
            activities.addAll(activityList)
            val wrappers = activityList.map { LauncherActivityWrapper(it) }
            for (storedApp in launcherDao.getAppsByKey(packageUser.name, packageUser.timestamp)) {
                // The check relies on LauncherActivityWrapper equality between a current activity
                // and the stored row.
                if (!wrappers.contains(LauncherActivityWrapper(launcher, storedApp))) {
                    DeleteId.add(storedApp.getItemId())
                }
            }
        }
        if (!DeleteId.isEmpty()) {
            val itemIds = DeleteId.map { ItemInfoId(it, 0) }
            // Each of the three database steps has its own try block, so a failure in one still
            // lets the next one run. changes.removeItems is then called either way.
            try {
                launcherDao.deleteIds(DeleteId)
            } catch (e: Exception) {
                ErrorLogger.reportError(e)
            }
            try {
                database.getItemDao().updateAll(itemIds)
            } catch (e: Exception) {
                ErrorLogger.reportError(e)
            }
            try {
                // Copies the ids back out of the ItemInfoId list, keeping their order.
                val ids = ArrayList<Int>(itemIds.size)
                val collectionIterator = itemIds.iterator()
                while (collectionIterator.hasNext()) {
                    ids.add(collectionIterator.next().getId())
                }
                database.getRankDao().setValue(ids, 1)
            } catch (e: Exception) {
                ErrorLogger.reportError(e)
            }
            changes.removeItems(itemIds)
        }
        val appInitializer = AppEntityInitializer(launcher)
        val activityIterator = activities.iterator()
        while (activityIterator.hasNext()) {
            val launcherActivityInfo = activityIterator.next()
            try {
                // Any exception for one activity skips only that activity, including its shortcut
                // refresh.
                val it = ActivityWrapper(launcher.userProfiles, launcherActivityInfo)
                // A stored row found by class, package and component hash means an update; null
                // means an insert.
                val appShortcut = launcherDao.getIdsByKey(it.className, it.packageName, it.componentHash)
                val app = appInitializer.updateApp(launcherActivityInfo, appShortcut, false)
                if (appShortcut != null) {
                    // Description of the update; built but not logged
                    val message = "update " + app.label + ": old flags = " + appShortcut.flags + ", new flags = " + app.flags
                    launcherDao.updateApp(app)
                    val appItem = launcher.launcherModel.getPageLocked(app.getItemId())
                    if (appItem != null) {
                        // True when either bit in mask 0x300 was set in the old flags; then the
                        // child is added as changed even if the label is the same.
                        val hadFlags = (appShortcut.flags and 0x300) != 0
                        changes.addChild(
                            ChangeTracker.ItemPlacement(appItem, app),
                            app.appLabel != appShortcut.appLabel || hadFlags
                        )
                    } else {
                        // The app is stored but not placed on a page in the model, so it is added
                        // as a new item.
                        changes.addItem(AppInfoShortcut(launcher, AppSetting(app)))
                    }
                } else {
                    // Description of the insert; built but not logged
                    val message = "insert " + app.label
                    launcherDao.insertApp(app)
                    // Insert doesn't set the id, so it is read back by package, class and user
                    // serial. A null result throws; the app is then never added to changes.
                    val id = launcherDao.findAppId(app.appPackageName, app.appClassName, app.userSerial)
                        ?: throw RuntimeException("id was not updated")
                    app.id = id
                    changes.addItem(AppInfoShortcut(launcher, AppSetting(app)))
                }
                updateShortcuts(changes, app)
            } catch (e: Exception) {
                ErrorLogger.reportError(e)
            }
        }
        return changes
    }

    init {
        // Work starts as soon as the object is built; doInBackground must finish before changes
        // are dispatched.
        launcher.launch {
            val changeTracker = withContext(Dispatchers.IO) {
                doInBackground()
            }
            changeTracker.dispatchChanges()
        }
    }
}

/**
 * Gives the id that is written to the rank table in doInBackground.
 */
private fun ItemInfoId.getId(): Int = id
