/*
 * Removes launcher records tied to each (pkg, user) pair in items and then publishes the resulting
 * changes. Constructing the object starts the work at once. On the IO dispatcher, buildRemoveJob
 * collects ItemInfoIds from the launcher, shortcut and widget DAOs, deleting the launcher and rank
 * rows as it goes. It then deletes every collected id through itemDao and records them in a
 * ChangeTracker. dispatchChanges runs after withContext returns, back in core's coroutine context.
 * Each DAO step catches and reports its own exception, so one failing query does not stop the
 * others.
 */
package app.purchase

import common.ErrorHandler
import dralalio.launcher.core.LauncherScreen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RemoveItemsTask(
    private val core: LauncherScreen,
    private val items: List<TimestampedName>,
) {
    /**
     * Execute and handle the task.
     */
    init {
        // Database work stays off the launching context, and dispatchChanges runs only after all
        // of it completes.
        core.launch {
            withContext(Dispatchers.IO) {
                buildRemoveJob()
            }.dispatchChanges()
        }
    }

    private fun buildRemoveJob(): ChangeTracker {
        val database = core.database
        // Ids from all pairs are gathered so itemDao deletion and change tracking happen once at
        // the end.
        val allItemInfo = mutableListOf<ItemInfoId>()
        val changeTracker = ChangeTracker(core)

        for ((pkg, user) in items) {
            try {
                database.launcherDao().run {
                    // An empty result skips deletion and notification for this pair.
                    getIdsByKey(pkg, user).takeUnless { it.isEmpty() }?.let { shortcutIds ->
                        val shortcutInfo = shortcutIds.map { ItemInfoId(it, 0) }
                        allItemInfo += shortcutInfo

                        deleteIdArray(shortcutIds)

                        // The change notification is sent per pair, right after the rows are
                        // deleted, using packed keys.
                        database.changeNotifier().notifyChanged(
                            keys = shortcutInfo.map(ItemInfoId::toPacked),
                            type = 1
                        )
                    }
                }
            } catch (e: Exception) {
                ErrorHandler.reportError(e)
            }

            try {
                database.shortcutDao().run {
                    getShortcutRanks(pkg, user).takeUnless { it.isEmpty() }?.let { rankIds ->
                        allItemInfo += rankIds.map { ItemInfoId(it, 2) }

                        deleteRanks(rankIds)
                    }
                }
            } catch (e: Exception) {
                ErrorHandler.reportError(e)
            }

            try {
                database.appWidgetDao().run {
                    // Widget ids are only collected here; they are removed through
                    // itemDao.deleteAll and the tracker.
                    getIdsByKey(pkg, user).takeUnless { it.isEmpty() }?.let { widgetIds ->
                        allItemInfo += widgetIds.map { ItemInfoId(it, 1) }
                    }
                }
            } catch (e: Exception) {
                ErrorHandler.reportError(e)
            }
        }

        try {
            // If this delete fails, the error is reported and the tracker still records every
            // collected id.
            database.itemDao().deleteAll(allItemInfo)
        } catch (e: Exception) {
            ErrorHandler.reportError(e)
        }

        changeTracker.removeItems(allItemInfo)

        return changeTracker
    }
}

/**
 * Lets packed be passed as a function reference to map.
 */
private fun ItemInfoId.toPacked(): Int = packed
