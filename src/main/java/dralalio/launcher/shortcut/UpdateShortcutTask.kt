/*
 * Reconciles stored shortcut rows with the shortcuts a LayoutHost reports for each listed package,
 * then publishes the resulting changes in one batch. doInBackground walks the packages on the IO
 * dispatcher, loads both lists and hands them to syncShortcuts, which pairs entries by label and
 * routes each one to updateShortcut, addShortcut or createShortcut. Those helpers write through
 * the shortcut DAO and queue additions, removals or child updates on one shared ChangeTracker.
 * dispatchChanges flushes that tracker only after every package is done, and a helper that fails
 * logs the error without stopping the loop.
 */
package dralalio.launcher.shortcut

import android.os.UserHandle
import app.purchase.AppUtils
import app.purchase.ChangeTracker
import app.purchase.ErrorLogger
import app.purchase.ItemInfoId
import app.purchase.LayoutHost
import app.purchase.TimestampedName
import dralalio.launcher.core.LauncherScreen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * With runNow true, construction at once launches doInBackground on launcher; callers passing
 * false must call doInBackground themselves, and only once.
 */
class UpdateShortcutTask(
    private val launcher: LauncherScreen, 
    private val userManager: LayoutHost, 
    private val packages: List<TimestampedName>, 
    private val forceUpdate: Boolean, 
    runNow: Boolean = true
) {
    private val shortcutDao: WeatherProvider = launcher.database.shortcutDao()
    private val shortcutPublisher = ChangeTracker(launcher)
    private val shortcutBuilder = ShortcutMapper(launcher)
    /**
     * Set on the first doInBackground call and never cleared, so a second call on the same
     * instance fails the check with IllegalStateException.
     */
    private var running = false
    
    init {
        if (runNow) {
            launcher.launch { doInBackground() }
        }
    }
    
    private fun addShortcut(shortcut: ShortcutData) {
        try {
            // The id is looked up by package, label and timestamp; when no row matches, the method
            // does nothing.
            val id = shortcutDao.findRankByKey(shortcut.packageName, shortcut.label, shortcut.timestamp)
            if (id != null) {
                shortcutDao.deleteShortcutRank(id)
                val database = launcher.database
                database.getItemDao().updateItemType(id, 2)
                launcher.database.getItemDao().updateItemType(id, 2)
                if (shortcut.isDisabled) {
                    // The change log gets the packed form of the id, while the tracker gets the
                    // ItemInfoId itself.
                    val childId = ItemInfoId(id, 2).packed
                    database.getChangeDao().logChange(childId, 1)
                    shortcutPublisher.removeItem(ItemInfoId(id, 2))
                }
            }
        } catch (e2: Exception) {
            ErrorLogger.reportError(e2)
        }
    }
    
    private fun createShortcut(shortcut: ShortcutData) {
        try {
            val shortcutEntry = shortcutBuilder.fromAppInfo(shortcut, false)
            shortcutDao.updateShortcut(shortcutEntry)
            
            if (shortcut.isDisabled) {
                // The entry was just written, so its id is read back by label, target URI and
                // timestamp; a missing row throws into the catch below, leaving the row written
                // but not published.
                val id = shortcutDao.findRankByKey(shortcutEntry.label, shortcutEntry.targetUri, shortcutEntry.timestamp)
                    ?: throw IllegalStateException("id is null")
                
                shortcutEntry.shortcutId = id
                shortcutPublisher.addItem(ShortcutInfo3(launcher, shortcutEntry))
            }
        } catch (e: Exception) {
            AppUtils.logError(e)
        }
    }
    
    /**
     * The first list comes from the database, the second from the LayoutHost; matched
     * entries are removed from the second, so whatever is left is passed to createShortcut.
     */
    private fun syncShortcuts(newShortcuts: List<ShortcutData>, oldShortcuts: MutableList<ShortcutData>) {
        for (newShortcut in newShortcuts) {
            var matchIndex = -1
            var index = 0
            
            for (oldShortcut in oldShortcuts) {
                // index turns negative only if counting wraps past Int.MAX_VALUE.
                if (index < 0) throw ArithmeticException("Index overflow has happened.")
                
                // Matching is by label alone. When several old entries share a label, each may be
                // updated but only the last index is kept: old labels [A, B, A] with new A remove
                // index 2, so the A at index 0 stays and may reach createShortcut.
                if (newShortcut.label == oldShortcut.label) {
                    if (newShortcut.maxAge != oldShortcut.maxAge || newShortcut.isDisabled != oldShortcut.isDisabled || forceUpdate) {
                        updateShortcut(newShortcut, oldShortcut)
                    }
                    matchIndex = index
                }
                index++
            }
            
            if (matchIndex >= 0) {
                oldShortcuts.removeAt(matchIndex)
            } else {
                addShortcut(newShortcut)
            }
        }
        
        // Entries still here matched no label in the database list.
        if (!oldShortcuts.isEmpty()) {
            for (oldShortcut in oldShortcuts) {
                createShortcut(oldShortcut)
            }
        }
    }
    
    /**
     * The first argument keys the stored entity to copy from, and the second is rebuilt.
     * Publishing then compares both isDisabled flags: both set gives a child update, only the
     * second an added item, only the first a removed item, and neither gives nothing.
     */
    private fun updateShortcut(oldShortcut: ShortcutData, newShortcut: ShortcutData) {
        try {
            val oldShortcutEntity = shortcutDao.getShortcutByKey(
                oldShortcut.packageName, 
                oldShortcut.label, 
                oldShortcut.timestamp
            ) ?: throw RuntimeException("oldShortcutEntity is null")
            
            val shortcutEntity = shortcutBuilder.fromAppInfo(newShortcut, false, null)
            shortcutBuilder.copyEntity(oldShortcutEntity, shortcutEntity)
            shortcutDao.removeShortcut(shortcutEntity)
            
            if (newShortcut.isDisabled) {
                if (oldShortcut.isDisabled) {
                    val shortcutInfo = launcher.launcherModel.findShortcut(shortcutEntity.shortcutId)
                    if (shortcutInfo != null) {
                        // Tells the tracker whether the intent action differs from the stored one.
                        val actionChanged = shortcutEntity.intentAction != oldShortcutEntity.intentAction
                        val entry = ChangeTracker.ShortcutEntry(shortcutInfo, shortcutEntity)
                        shortcutPublisher.addChild(entry, actionChanged)
                    }
                } else {
                    shortcutPublisher.addItem(ShortcutInfo3(launcher, shortcutEntity))
                }
            } else if (oldShortcut.isDisabled) {
                shortcutPublisher.removeItem(ItemInfoId(shortcutEntity.shortcutId, 2))
            }
        } catch (e: Exception) {
            ErrorLogger.reportError(e)
        }
    }
    
    suspend fun doInBackground() {
        check(!running)
        running = true
        
        "updatingShortcuts of packages: $packages".also { }
        
        withContext(Dispatchers.IO) {
            for (packageInfo in packages) {
                val timestamp = packageInfo.timestamp
                // The package timestamp is used as the user serial; an unknown serial gives an
                // empty system list, so every stored entry goes to addShortcut.
                val userHandle = launcher.userProfiles.getUserForSerial(timestamp)
                
                val dbShortcuts = try {
                    shortcutDao.getShortcutGroupsForPackage(packageInfo.name, timestamp)
                } catch (e: Exception) {
                    AppUtils.logError(e)
                    // A failed database read skips only this package.
                    continue
                }
                
                val systemShortcuts = if (userHandle != null) {
                    ArrayList<ShortcutData>(userManager.getShortcutsForPackage(packageInfo.name, userHandle))
                } else {
                    ArrayList<ShortcutData>(0)
                }
                
                syncShortcuts(dbShortcuts, systemShortcuts)
            }
        }
        
        // Runs back on the caller's context after all packages, so the queued changes go out
        // together.
        shortcutPublisher.dispatchChanges()
    }
}
