package dralalio.launcher.shortcut

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.LauncherApps
import android.graphics.Rect
import android.os.Bundle
import android.os.UserHandle
import app.purchase.ItemInfoId
import app.purchase.ActivityResultHost
import app.purchase.AppInfoShortcut
import app.purchase.ChangeTracker
import app.purchase.ErrorLogger
import app.purchase.ItemInfo
import app.purchase.LauncherDao
import app.purchase.LayoutHost
import app.purchase.TimestampedName
import common.PinContext
import dralalio.launcher.core.LauncherScreen
import dralalio.launcher.sesame.SesameIntegrator
import dralalio.launcher.util.EntityException
import dralalio.launcher.util.PackageEntryList
import dralalio.launcher.util.SdkVersionFlags
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ninja.sesame.lib.bridge.v1.SesameShortcut
import ninja.sesame.lib.bridge.v1.ShortcutAction

/**
 * Keeps the Shortcut table in step with the platform shortcuts and adds the shortcuts that the
 * "Add shortcut" screen's config activities return.
 */
class ShortcutManager(
    private val launcher: LauncherScreen,
    private val appLoader: LayoutHost,
    private val sesame: SesameIntegrator
) : LayoutHost.ShortcutListener, ActivityResultHost.ResultListener {

    /**
     * The App table (its rows name the packages whose shortcuts are synced).
     */
    val dao: LauncherDao
        get() = launcher.database.launcherDao()

    init {
        // Changed packages reported by the LauncherApps callback come back through onShortcutsReady.
        appLoader.listener = this
        launcher.notificationCenter.addListener(this)
    }

    override fun onShortcutsReady(changes: PackageEntryList<TimestampedName>) {
        applyChanges(changes)
    }

    /**
     * Syncs the Shortcut rows of the changed packages with the platform shortcuts.
     */
    fun applyChanges(changes: PackageEntryList<TimestampedName>) {
        UpdateShortcutTask(launcher, appLoader, changes, false)
    }

    /**
     * Starts the shortcut-config activity of a row of the "Add shortcut" screen; the shortcut it
     * returns is added in onActivityResult.
     */
    fun handleShortcutClick(item: ItemInfo) {
        val entry = item as AppEntry
        launcher.notificationCenter.withActivity { activity ->
            startConfigActivity(activity, entry)
        }
    }

    private fun startConfigActivity(activity: Activity, entry: AppEntry) {
        try {
            if (entry is AppEntry.LauncherEntry) {
                val sender = appLoader.getShortcutConfigIntent(entry.getLauncherInfo()) ?: return
                activity.startIntentSenderForResult(sender, REQUEST_CREATE_SHORTCUT, null, 0, 0, 0)
            } else {
                val key = entry.getComponentKey()
                val intent = Intent(Intent.ACTION_CREATE_SHORTCUT)
                    .setComponent(ComponentName(key.packageName(), key.className()))
                activity.startActivityForResult(intent, REQUEST_CREATE_SHORTCUT)
            }
        } catch (e: ActivityNotFoundException) {
            ErrorLogger.showAppNotAvailable(activity)
        } catch (e: Exception) {
            ErrorLogger.reportError(e)
        }
    }

    /** Set by the "legacyshortcuts" command: created shortcuts are read from the result intent, not from a pin request. */
    private var legacyShortcuts = false

    fun useLegacyShortcuts() {
        legacyShortcuts = true
    }

    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != REQUEST_CREATE_SHORTCUT) return false
        if (resultCode != Activity.RESULT_OK || data == null) return true
        if (legacyShortcuts) {
            launcher.launch { addLegacyShortcut(data) }
            return true
        }
        if (SdkVersionFlags.isAtLeastApi26) {
            val launcherApps = activity.getSystemService(Context.LAUNCHER_APPS_SERVICE) as LauncherApps
            val request = launcherApps.getPinItemRequest(data)
            if (request != null) {
                // The pinned shortcut reaches the Shortcut table through the LauncherApps callback.
                if (request.isValid) request.accept()
                return true
            }
        }
        launcher.launch { addLegacyShortcut(data) }
        return true
    }

    private suspend fun addLegacyShortcut(data: Intent) {
        val changes = ChangeTracker(launcher)
        storeShortcut(changes) { it.fromShortcutIntent(data) }
        changes.dispatchChanges()
    }

    /**
     * Stores a Sesame result as a home shortcut (pinSesameShortcut dispatches the returned
     * changes): the platform shortcut Sesame maps it to, else a Sesame record with [action]'s
     * intent.
     */
    suspend fun pinSesameShortcutNotify(scope: CoroutineScope, shortcut: SesameShortcut, target: PinContext,
                                        action: ShortcutAction): ChangeTracker {
        val changes = ChangeTracker(launcher)
        storeShortcut(changes) { mapper ->
            sesame.createPinnedItem(appLoader, shortcut)?.let { mapper.fromAppInfo(it, true, target) }
                ?: mapper.fromSesameShortcut(shortcut, target, action)
        }
        return changes
    }

    /**
     * Stores the row that [build] makes (on the IO dispatcher) and adds its item to [changes]; a
     * row that can't be made or found shows the shortcut error.
     */
    private suspend fun storeShortcut(changes: ChangeTracker, build: (ShortcutMapper) -> ShortcutInfo2) {
        withContext(Dispatchers.IO) {
            try {
                val dao = launcher.database.shortcutDao()
                val info = build(ShortcutMapper(launcher))
                dao.addShortcut(info)
                // Platform rows are found by package, id and user; the others by their new time stamp.
                val id = (if (info.priority == 0) dao.findRankByKey(info.label, info.targetUri, info.timestamp)
                          else dao.findRankById(info.lastUsed)) ?: throw EntityException("id is null")
                info.shortcutId = id
                changes.addItem(ShortcutInfo3(launcher, info))
            } catch (e: EntityException) {
                ErrorLogger.showShortcutError(launcher.context)
            } catch (e: Exception) {
                ErrorLogger.reportError(e)
            }
        }
    }

    /**
     * A disabled shortcut was opened: tells the user it can't be opened.
     */
    fun showShortcutErrorMessage(info: ShortcutInfo3) {
        ErrorLogger.showShortcutError(launcher.context)
    }

    /**
     * Opens a pinned Sesame shortcut through Sesame with its stored intent.
     */
    fun onPinResult(intent: Intent) {
        sesame.launchIntent(intent)
    }

    /**
     * Starts an app's deep shortcut through LauncherApps (API 25 and up); false if it couldn't
     * be started.
     */
    fun requestPinShortcut(packageName: String, shortcutId: String, bounds: Rect?, options: Bundle?,
                           user: UserHandle?): Boolean {
        if (user == null) return false
        return appLoader.startShortcut(packageName, shortcutId, bounds, options, user)
    }

    /**
     * Removes a home shortcut (or folder) the user confirmed to remove: its Shortcut row goes, and
     * the item leaves the home lists.
     */
    fun deleteShortcut(info: ShortcutInfo3) {
        val changes = ChangeTracker(launcher)
        launcher.launch {
            withContext(Dispatchers.IO) {
                try {
                    val id = info.id.id
                    launcher.database.shortcutDao().deleteShortcutRank(id)
                    launcher.database.getChangeDao().logChange(ItemInfoId(id, 2).packed, 1)
                    changes.removeItem(ItemInfoId(id, 2))
                } catch (e: Exception) {
                    ErrorLogger.reportError(e)
                }
            }
            changes.dispatchChanges()
        }
    }

    /**
     * The shortcuts shown in an app's long-press popup: the Shortcut rows stored for the app's
     * activity and user (its deep and legacy shortcuts), manifest ones first, then by rank.
     * Runs on a background thread.
     */
    fun shortcutsFor(item: ItemInfo): List<ShortcutInfo3> {
        val app = item as? AppInfoShortcut ?: return emptyList()
        val user = item.model.user ?: return emptyList()
        val serial = launcher.userProfiles.serialFor(user)
        return launcher.database.shortcutDao()
            .getShortcutsByKey(app.appInfo.packageName, app.appInfo.className, serial)
            .map { ShortcutInfo3(launcher, it) }
    }

    private companion object {
        const val REQUEST_CREATE_SHORTCUT = 5400
    }
}
