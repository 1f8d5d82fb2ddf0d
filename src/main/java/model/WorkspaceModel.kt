/*
 * Holds the launcher's pages, shortcuts and widgets built from a LauncherSnapshot and serves them
 * under the object's own lock. The constructor runs load, which fills all three collections before
 * any other method can touch the lateinit fields. After that, setPage, addShortcut and the remove
 * methods edit entries by id, and applyUpdates and applyUpdate route each ItemInfoId to the
 * matching remove method. getAllItems merges interactive pages and shortcuts into one sorted list
 * and caches it until invalidateCache clears it. Listener callbacks are forwarded to every
 * registered PackageChangeListener.
 */
package model

import android.annotation.SuppressLint
import app.purchase.AppInfoShortcut
import app.purchase.AppUtils
import app.purchase.DialogChoiceItem
import app.purchase.ItemInfoId
import app.purchase.OnboardingFeature
import app.purchase.OnboardingProvider
import app.purchase.PackageChangeListener
import app.purchase.ShortcutItem
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.core.LauncherSnapshot
import dralalio.launcher.shortcut.ShortcutInfo3
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.widget.LauncherWidgetItem
import iteminfo.AppInfo
import kotlin.math.absoluteValue

class WorkspaceModel(private val launcher: LauncherContext, ca: LauncherSnapshot):
    PackageChangeListener,
    OnboardingProvider {

    /**
     * Slots are indexed by page id, and empty slots are null; setPage grows the array when an id
     * falls past its end.
     */
    private lateinit var pages: Array<AppInfoShortcut?>
    private lateinit var shortcuts: MutableList<ShortcutInfo3>
    private lateinit var widgets: MutableList<LauncherWidgetItem>
    /**
     * None of the mutators here reset this, so it keeps its contents until invalidateCache runs.
     */
    private var cachedItems: List<AppInfo>? = null
    /**
     * Orders shortcuts by id.id, which keeps the shortcuts list sorted for the binary search in
     * addShortcut.
     */
    private val comparator: Comparator<AppInfo> = compareBy { it.id.id }
    private val listeners = ArrayList<PackageChangeListener>()

    init {
        load(ca)
    }

    private fun findWidget(i: Int): LauncherWidgetItem? = synchronized(this) { widgets.firstOrNull { it.id.id == i } }

    /**
     * Out-of-range ids give null instead of throwing, so a lookup for a page beyond the array
     * simply finds nothing.
     */
    private fun getPage(index: Int) = if (index < pages.size) pages[index] else null

    // Item types: 0 = page, 1 = widget, 2 = shortcut
    @SuppressLint("SwitchIntDef")
    private fun dispatchOperation(update: ItemInfoId) {
        when (update.type) {
            0 -> removePage(update.id)
            1 -> removeWidget(update.id)
            2 -> removeShortcut(update.id)
            else -> throw SwitchCaseException(update.type)
        }
    }

    @SuppressLint("SwitchIntDef")
    private fun createItem(itemId: ItemInfoId): AppInfo? = when (itemId.type) {
        0 -> getPageLocked(itemId.id)
        1 -> findWidget(itemId.id)
        2 -> findShortcut(itemId.id)
        6 -> ShortcutItem(launcher, itemId.id)
        else -> throw SwitchCaseException(itemId.type)
    }

    fun invalidateCache() {
        synchronized(this) { cachedItems = null }
    }

    fun addItem(n: AppInfo) {
        synchronized(this) {
            // getItemCount chooses the branch, so an item whose count does not match its class
            // fails the cast with ClassCastException.
            when (n.getItemCount()) {
                0 -> setPage(n as AppInfoShortcut)
                2 -> addShortcut(n as ShortcutInfo3)
                else -> throw SwitchCaseException(n.getItemCount())
            }
        }
    }

    override fun createDialog(phoneFactGrouper: OnboardingFeature,
                                    dialInformationSaver: DialogChoiceItem.ItemBuilder): DialogChoiceItem {
        val builder = StringBuilder()
        // Uses at most the first 30 non-null pages, appending three non-negative numbers per page;
        // for example, a page with rank -4 contributes "4" first.
        for (appInfo in pages.filterNotNull().take(30)) {
            builder.append(appInfo.getRank().absoluteValue)
            builder.append(appInfo.getKey().hashCode().absoluteValue)
            builder.append(appInfo.appInfo.hashCode().absoluteValue)
        }
        return DialogChoiceItem(dialInformationSaver, 0, builder, 0, "", 0, null) { _, _ -> }
    }

    override fun onItemsChanged(added: List<AppInfo>, removed: List<AppInfo>, updated: List<AppInfo>) {
        listeners.forEach { it.onItemsChanged(added, removed, updated) }
    }

    fun applyUpdates(updates: List<ItemInfoId>) {
        synchronized(this) {
            updates.forEach { dispatchOperation(it) }
        }
    }

    fun load(launcherSnapshot: LauncherSnapshot) {
        // The size is pageCount plus one because each entry is stored at the index given by its
        // span.
        pages = arrayOfNulls(launcherSnapshot.pageCount + 1)
        var virtualPages = 0
        launcherSnapshot.entries.forEach {
            pages[it.span] = AppInfoShortcut(launcher, it)
            // Each entry with bit 0x10 set adds its span; for example, spans 2 and 3 give 5
            // registrations at multiplier 1, or 10 at multiplier 2.
            if (it.flags and 0x10 != 0) {
                virtualPages += it.span
            }
        }
        // Without a remote value the multiplier is 1. The Long is truncated to Int.
        val channelMultiplier = launcher.remoteConfig.getLong("channel_multiplier")?.toInt() ?: 1
        (0 until virtualPages * channelMultiplier).forEach { _ ->
            launcher.onboarding.register(OnboardingFeature.CHANNEL_VERSION, this)
        }
        // Copies are built from the snapshot, so later edits here never touch the snapshot's
        // lists.
        shortcuts = launcherSnapshot.shortcuts.map { ShortcutInfo3(launcher, it) }.toMutableList()
        widgets = launcherSnapshot.widgets.map { LauncherWidgetItem(launcher, it) }.toMutableList()
    }

    fun applyUpdate(update: ItemInfoId) {
        synchronized(this) { dispatchOperation(update) }
    }

    fun toItems(updates: List<ItemInfoId>): List<AppInfo> = synchronized(this) { updates.mapNotNull { createItem(it) } }

    fun findShortcut(id: Int): ShortcutInfo3? = synchronized(this) { shortcuts.firstOrNull { it.id.id == id } }

    fun removeShortcut(id: Int) {
        synchronized(this) {
            shortcuts.removeAll { it.id.id == id }
        }
    }

    fun addShortcut(shortcut: ShortcutInfo3) {
        synchronized(this) {
            // The search relies on the list staying sorted by comparator; an equal id is replaced,
            // not duplicated.
            val index = shortcuts.binarySearch(shortcut, comparator)
            if (index >= 0) {
                AppUtils.logError(RuntimeException("Shortcut inserted, but overwritten. New: $shortcut Old: " + shortcuts[index]))
                shortcuts[index] = shortcut
            } else {
                // For ids [3, 7], adding 5 makes binarySearch return -2, which insertionPoint
                // converts to a position in the list.
                shortcuts.add(LauncherUtil.insertionPoint(index), shortcut)
            }
        }
    }

    /**
     * A copy, so callers cannot put a page into this model's slots or clear one.
     */
    fun getPages(): Array<AppInfoShortcut?> = synchronized(this) { pages.copyOf() }

    fun createItemLocked(itemId: ItemInfoId): AppInfo? = synchronized(this) { createItem(itemId) }

    fun removePage(id: Int) {
        synchronized(this) {
            if (id < pages.size) {
                pages[id] = null
            }
        }
    }

    override fun isFeaturePending(feature: OnboardingFeature) = true

    fun getShortcuts(): List<ShortcutInfo3> = synchronized(this) { ArrayList(shortcuts) }

    fun addListener(listener: PackageChangeListener) {
        listeners.add(listener)
    }

    fun setPage(ek7z: AppInfoShortcut) {
        synchronized(this) {
            val id = ek7z.id.id
            if (id >= pages.size) {
                // For id 25 and size 12, the array grows to 36, leaving ten spare null slots past
                // the new page.
                pages = pages.copyOf(id + 1 + 10)
            }
            pages[id] = ek7z
        }
    }

    fun getPageLocked(id: Int): AppInfoShortcut? = synchronized(this) { getPage(id) }

    fun getAllItems(): List<AppInfo> = synchronized(this) {
        cachedItems ?: run {
            // Only interactive pages and the shortcuts are merged; widgets are never part of this
            // list.
            val pages = getVisiblePages()
            val shortcuts = getShortcuts()
            val allItems: MutableList<AppInfo> = ArrayList<AppInfo>(pages.size + shortcuts.size).also {
                it.addAll(pages)
                it.addAll(shortcuts)
                it.sortWith(AppInfo.getComparator(launcher))
                // The same list object is returned on later calls until invalidateCache runs.
                cachedItems = it
            }
            allItems
        }
    }

    fun createItemFor(itemId: ItemInfoId) = createItem(itemId)

    fun removeWidget(id: Int) {
        synchronized(this) {
            // Drops every widget with that id by swapping in a filtered copy of the list.
            widgets = widgets.filter { it.id.id != id }.toMutableList()
        }
    }

    fun getWidgets(): List<LauncherWidgetItem> = synchronized(this) { ArrayList(widgets) }

    fun removeListener(listener: PackageChangeListener) {
        listeners.remove(listener)
    }

    fun getVisiblePages(): List<AppInfoShortcut> = synchronized(this) {
        // Keeps only interactive pages (icons load when a row shows them).
        pages.filterNotNull().filter {
            it.isInteractive()
        }
    }
}
