/*
 * Builds the shortcut preview list off the main thread and installs it as the screen's items and
 * scroll targets. On an IO dispatcher it loads app infos, groups them by package-and-user key, and
 * drops any package whose ApplicationInfo lookup fails. It then lays out a fixed top row followed
 * by each group's header and up to eight entry rows, with the groups ordered by title. AppGroup is
 * an inner class that reads the screen's iconHelper, sectionFactory and packageManager, all of
 * which init assigns. The search state is a fixed add-shortcut label, and openSettings posts a
 * launch-settings event.
 */
package dralalio.launcher.shortcut

import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import app.purchase.ActionType
import app.purchase.AsyncUpdateScreen
import app.purchase.FixedHeightRow
import app.purchase.HomeEvent
import app.purchase.ItemInfo
import app.purchase.LabelFormatter
import app.purchase.NotificationKey
import app.purchase.SearchState
import app.purchase.StatefulItem
import dralalio.launcher.R
import app.purchase.LauncherLayoutMetrics
import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.icon.IconRenderer
import dralalio.launcher.scrollbar.ScrollbarModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ShortcutPreviewScreen(root: LauncherRoot) :
    AsyncUpdateScreen(root, ActionType.SHORTCUT_PREVIEW) {
    /**
     * This is built once from the string resource, so getSearchState returns the same instance
     * every time.
     */
    private val addShortcutItem = SearchState(root.context.getText(R.string.pref_add_shortcut))
    val iconHelper: IconRenderer
    val sectionFactory: LabelFormatter
    val packageManager: PackageManager

    override fun getSearchState(): SearchState? {
        return addShortcutItem
    }

    override suspend fun updateHsiListAndScrollbarAsync() {
        val model =
            withContext(
                Dispatchers.IO
            ) {
            // Grouping relies on NotificationKey equality, so infos with the same package and user
            // share one group.
            val shortcutGroups = HashMap<NotificationKey, AppGroup>()
            for (info in core.appLoader.loadAppInfos(null, iconHelper)) {
                val userPackage = info.model
                var group = shortcutGroups[userPackage]
                if (group == null) {
                    // The lookup runs only when a key has no group yet. A failed lookup stores
                    // nothing, so a later info with the same key repeats the lookup and is skipped
                    // again.
                    val appInfo =
                        try {
                            packageManager.getApplicationInfo(
                                userPackage.packageName,
                                PackageManager.GET_META_DATA
                            )
                        } catch (ex: PackageManager.NameNotFoundException) {
                            // Skip shortcuts of apps that are no longer installed
                            continue
                        }
                    group = AppGroup(userPackage, appInfo)
                    shortcutGroups[userPackage] = group
                }
                group.addEntry(info)
            }

            // The model collects rows in insertion order; its items and section entries are read
            // once the block returns.
            val scrollbarModel = ScrollbarModel(core, 30)
            scrollbarModel.addItem(FixedHeightRow(core, core.itemSizeRef().topRowHeight()))
            // Titles sort in plain String order, which is case-sensitive, so "Zoo" comes before
            // "app". Groups with equal titles keep the HashMap's arbitrary order.
            for (group in shortcutGroups.values.sortedBy { it.title })
                for (row in group.items)
                    scrollbarModel.addItem(row)
            scrollbarModel
        }
        // This runs after withContext returns, back on the caller's context rather than on IO.
        setItems(model.items)
        scrollTargets = model.sectionEntries
    }

    /**
     * Returning true reports the request as handled once the event is posted.
     */
    override fun openSettings(): Boolean {
        core.eventDispatcher.postEvent(HomeEvent.LAUNCH_SETTINGS)
        return true
    }

    inner class AppGroup(private val userPackage: NotificationKey, private val appInfo: ApplicationInfo) {
        private val section: ShortcutPreviewHeaderHsi = ShortcutPreviewHeaderHsi(
            core,
            packageManager,
            appInfo,
            userPackage,
            sectionFactory,
            iconHelper
        )
        private val entries: ArrayList<ItemInfo> = ArrayList<ItemInfo>(8)
        val title: String = section.displayLabel

        /**
         * Fresh row objects are built on each read, a header followed by one row per entry, so
         * three entries yield four rows.
         */
        val items: List<StatefulItem>
            get() {
                val list = ArrayList<StatefulItem>(entries.size + 1)
                list.add(section)
                for (entry in entries)
                    list.add(ShortcutListItem(core, entry, section.defaultScrollbar()))
                return list
            }

        /**
         * Entries past the eighth are dropped silently, so the first eight in loader order are
         * kept.
         */
        fun addEntry(entry: ItemInfo) {
            // Show at most 8 shortcuts per app
            if (entries.size < 8) {
                entries.add(entry)
            }
        }
    }

    /**
     * AppGroup reads these fields, so groups must only be built after construction finishes, as in
     * updateHsiList.
     */
    init {
        // Kotlin runs initializers in textual order, so this block runs after addShortcutItem is
        // set even though it sits below AppGroup.
        iconHelper = root.iconManager.iconRenderer()
        sectionFactory = LabelFormatter(root)
        packageManager = root.appContext().packageManager
    }

    companion object
}

/*
 * The fixed first row of a list screen is as tall as the list's top padding (as on the other list
 * screens).
 */
private fun LauncherRoot.itemSizeRef(): LauncherLayoutMetrics = layoutMetrics

private fun LauncherLayoutMetrics.topRowHeight(): Int = getTopPadding()
