/*
 * Renames a launcher item by storing a custom label in the launcher database, then reports the
 * change. Constructing the task starts the work: a coroutine runs renameItem off the main thread
 * and gets back a ChangeTracker, whose changes are dispatched once the database step has finished.
 * The companion's getLabel reads the label that an app item or shortcut shows without an override.
 */
package app.purchase

import android.content.pm.LauncherActivityInfo
import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.shortcut.ShortcutInfo3
import dralalio.launcher.shortcut.ShortcutMapper
import dralalio.launcher.util.SwitchCaseException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RenameItemTask(
    private val launcher: LauncherRoot,
    private val target: ItemInfo,
    private val newName: String?
) {

    init {
        // Construction starts the rename at once: the label is written on the IO dispatcher (the
        // database refuses the main thread), and the collected changes are dispatched after that
        // context returns.
        launcher.launch {
            val tracker = withContext(Dispatchers.IO) {
                renameItem()
            }
            tracker.dispatchChanges()
        }
    }

    /**
     * This makes blocking database calls, so it must run off the main thread, as init arranges.
     * Only app items and ShortcutInfo3 items are handled, and any other ItemInfo throws
     * SwitchCaseException. A missing entity or activity returns the tracker with no child.
     */
    fun renameItem(): ChangeTracker {
        val tracker = ChangeTracker(launcher)
        when (val item = target) {
            is AppInfoShortcut -> {
                val appDao = launcher.database.launcherDao()
                val initializer = AppEntityInitializer(launcher)
                val appEntity = appDao.getById(item.id.id)

                if (appEntity != null) {
                    val activityInfo = launcher.appLoader.getActivityInfo(item.appInfo)
                    if (activityInfo != null) {
                        initializer.setCustomLabel(activityInfo, appEntity, newName)
                        try {
                            appDao.update(appEntity)
                            // A change is recorded only after the update succeeds. A failing
                            // update is reported, and the tracker stays without a child.
                            tracker.addChild(ChangeTracker.ItemPlacement(item, appEntity), true)
                        } catch (e: Exception) {
                            AppUtils.reportError(e, launcher.context)
                        }
                    }
                }
            }

            is ShortcutInfo3 -> {
                val dao = launcher.database.shortcutDao()
                // The lookup and the label setting are guarded here too, while the app branch
                // guards only the update.
                try {
                    val entity = dao.getShortcutByRank(item.id.id)
                    if (entity != null) {
                        ShortcutMapper(launcher).setLabelOverride(entity, newName)
                        dao.removeShortcut(entity)
                        tracker.addChild(ChangeTracker.ShortcutEntry(item, entity), true)
                    }
                } catch (e: Exception) {
                    AppUtils.reportError(e, launcher.context)
                }
            }

            else -> throw SwitchCaseException(target.toString())
        }
        return tracker
    }

    companion object {

        /**
         * For app items this gives the activity's own label, or an empty string when no activity
         * is found. For shortcuts it uses componentName and falls back to intentAction.
         */
        fun getLabel(launcher: LauncherRoot, source: AppInfo): String {
            when (source) {
                is AppInfoShortcut -> {
                    val activityInfo = launcher.appLoader.getActivityInfo(source.appInfo)
                    return activityInfo?.label?.toString().orEmpty()
                }

                is ShortcutInfo3 -> {
                    // A missing shortcut row throws here instead of giving an empty label.
                    val entity = launcher.database
                        .shortcutDao()
                        .getShortcutByRank(source.id.id)
                        ?: error("Shortcut entity null")
                    return entity.componentName ?: entity.intentAction
                }

                else -> throw SwitchCaseException(source.toString())
            }
        }
    }
}

/** The launcher activity of an app item's component and user, under the name this task uses. */
private fun LayoutHost.getActivityInfo(target: AppTarget): LauncherActivityInfo? = findActivity(target)
