/*
 * When constructed, compares the shortcut records in the local database with the pinned shortcuts
 * from the store, then sends any differences to the manager. Matching uses label, package name and
 * timestamp. Each difference is reduced to a package name and timestamp pair.
 */
package dralalio.launcher.shortcut

import app.purchase.LayoutHost
import app.purchase.TimestampedName
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.util.PackageEntryList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CheckShortcutsChangedTask(
        private val context: LauncherContext, val updater: ShortcutManager,
        private val shortcutStore: LayoutHost) {
    init {
        context.launch {
                // The comparison runs on the default dispatcher; applyChanges then runs back in
                // the context's scope, and only when something differs.
                val changed = withContext(Dispatchers.Default) {
                        computeChangedShortcuts()
                }
                if (!changed.isEmpty()) {
                    updater.applyChanges(changed)
                }
        }
    }

    // Shortcuts found in only one of the two lists, or whose maxAge differs, count as changed.
    fun computeChangedShortcuts(): PackageEntryList<TimestampedName> {
        val shortcutDao: WeatherProvider = context.database.shortcutDao()
        val shortcuts = PackageEntryList<TimestampedName>()
        val updates = ArrayList<ShortcutData>()
        val localShortcuts = ArrayList(shortcutDao.getShortcutGroups())
        val pinnedShortcuts = ArrayList(shortcutStore.getPinnedShortcuts())
        for (localShortcut in localShortcuts) {
            val idx = pinnedShortcuts.indexOfFirst {
                    localShortcut.label == it.label && localShortcut.packageName == it.packageName &&
                    localShortcut.timestamp == it.timestamp }
            if (idx >= 0) {
                // For example, matching entries with maxAge 5 locally and 7 pinned add the pinned
                // copy.
                if (localShortcut.maxAge != pinnedShortcuts[idx].maxAge) {
                    updates.add(pinnedShortcuts[idx])
                }
                // Removing the match pairs each pinned entry with at most one local entry, so the
                // entries left over exist only in the store.
                pinnedShortcuts.removeAt(idx)
            } else {
                updates.add(localShortcut)
            }
        }

        if (pinnedShortcuts.isNotEmpty()) {
            updates.addAll(pinnedShortcuts)
        }

        for (update in updates) {
            shortcuts.add(TimestampedName(update.packageName, update.timestamp))
        }

        return shortcuts
    }
}
