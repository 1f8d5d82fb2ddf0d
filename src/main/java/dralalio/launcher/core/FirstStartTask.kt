/*
 * Runs first-start setup. In init it stores the update time and first-start time right away, then
 * starts a coroutine on app that builds item entities and rewrites the database on the IO
 * dispatcher. When that returns, it refreshes the lock screen and drawer, then passes the reloaded
 * items and the SystemStateChecker to launcher.onAppsLoaded. Each database wipe has its own try,
 * so one failure is logged and the later steps still run.
 */
package dralalio.launcher.core

import app.purchase.AppShortcut
import app.purchase.AppEntityInitializer
import app.purchase.ErrorLogger
import app.purchase.ItemInfo
import dralalio.launcher.core.LauncherDependencies
import app.purchase.RecentItemsLoader

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FirstStartTask(
    private val app: LauncherRoot,
    private val launcher: LauncherDependencies
) {
    /**
     * Built at construction, so its key reflects locale, version code and SDK at first start; it
     * is passed on here, never saved.
     */
    private val systemState = SystemStateChecker(app)

    init {
        SystemStateChecker.saveUpdateTime(app)

        app.backHandler.setFirstStartTime(System.currentTimeMillis())

        app.launch {
            val appList = withContext(Dispatchers.IO) { loadApps() }

            app.lockScreen.determineUseWorkaroundAutomatically()
            app.drawer.reloadApps()
            launcher.onAppsLoaded(appList, systemState)
        }
    }

    private fun loadApps(): List<ItemInfo> {
        val database = app.database
        val dao = database.launcherDao()

        val recentItems = RecentItemsLoader.loadRecentItems(app)
        val availableApps = app.appLoader.getActivityListForAllUsers()
        val items = ArrayList<AppShortcut>(availableApps.size)
        // Positions start at 1 and advance only after a successful entity, so they stay
        // contiguous: if the second app throws, the third gets position 2.
        var currentPosition = 1

        val entityInitializer = AppEntityInitializer(app, recentItems)
        for (appInfo in availableApps) {
            try {
                entityInitializer.createEntity(
                    appInfo,
                    currentPosition,
                    true
                ).let {
                    items.add(it)
                    currentPosition++
                }
            } catch (e: Exception) {
                ErrorLogger.logException(e, null)
            }
        }

        try {
            database.shortcutDao().clearShortcuts()
        } catch (e: Exception) {
            ErrorLogger.logException(e, null)
        }

        try {
            database.eventDao().deleteAll()
        } catch (e: Exception) {
            ErrorLogger.logException(e, null)
        }

        try {
            database.changeNotifier().deleteAllFeeds()
        } catch (e: Exception) {
            ErrorLogger.logException(e, null)
        }

        try {
            database.entryRegistry().flush()

            // Clear and replaceAll share one try, so if clear throws, the new items are not
            // written.
            dao.clear()
            dao.replaceAll(items)
        } catch (e: Exception) {
            ErrorLogger.logException(e, null)
        }

        // Runs even when the writes above failed, and the result comes from the reloaded model
        // rather than from items.
        app.launcherModel.load(LauncherSnapshot(app.database))
        app.launcherModel.invalidateCache()

        return app.launcherModel.getAllItems()
    }
}
