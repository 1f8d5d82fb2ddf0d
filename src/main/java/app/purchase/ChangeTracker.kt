/*
 * Gathers item additions, removals and deferred updates into one batch and hands it to an ItemHost
 * in a single dispatch. Additions and removals reach the host at once, while each update is held
 * as a ChangeNode whose change runs only inside dispatchChanges. The shared lists and dirty flag
 * then decide whether dispatch applies anything, drops the host cache and notifies.
 */
package app.purchase

import dralalio.launcher.core.LauncherScreen
import dralalio.launcher.shortcut.ShortcutInfo2
import dralalio.launcher.shortcut.ShortcutInfo3
import dralalio.launcher.widget.LauncherWidgetItem
import dralalio.launcher.widget.WidgetRecord

class ChangeTracker {

    constructor(screen: LauncherScreen) : this(screen.launcherModel)

    class ShortcutEntry(
        private val item: ShortcutInfo3,
        private val descriptor: ShortcutInfo2
    ) : ChangeNode() {
        // An item and descriptor with different shortcut ids throw IllegalArgumentException here,
        // so a node never loads another shortcut's data.
        init {
            val info = item.getInfo()
            require(info.getShortcutId() == descriptor.getShortcutId()) {
                "id doesn't match: ${info.getShortcutId()} vs ${descriptor.getShortcutId()}"
            }
        }

        override fun applyChange() {
            item.load(descriptor)
        }

        override fun getItem(): AppInfo {
            return item
        }
    }

    class ItemPlacement(
        private val item: AppInfoShortcut,
        private val placement: AppSetting
    ) : ChangeNode() {
        init {
            require(item.getAppInfo().getId() == placement.getId()) {
                "id doesn't match: ${item.getAppInfo().getId()} vs ${placement.getId()}"
            }
        }

        /**
         * Wraps the raw shortcut data in an AppSetting, so it passes the same id check as the main
         * constructor.
         */
        constructor(item: AppInfoShortcut, data: AppShortcut) : this(item, AppSetting(data))

        override fun applyChange() {
            item.bindInfo(placement)
        }

        override fun getItem(): AppInfo {
            return item
        }
    }

    class WidgetEntry(
        private val widget: LauncherWidgetItem,
        private val placement: WidgetRecord
    ) : ChangeNode() {
        init {
            require(widget.getInfo().getWidgetId() == placement.getWidgetId()) {
                "id doesn't match: ${widget.getInfo().getWidgetId()} vs ${placement.getWidgetId()}"
            }
        }

        override fun applyChange() {
            widget.bind(placement)
        }

        override fun getItem(): AppInfo {
            return widget
        }
    }

    /**
     * One deferred update: getItem names the item reported as updated, applyChange writes the new
     * data onto it.
     */
    abstract class ChangeNode {
        abstract fun applyChange()

        abstract fun getItem(): AppInfo
    }

    private val host: ItemHost
    private val children: MutableList<ChangeNode> = ArrayList<ChangeNode>()
    private val added: MutableList<AppInfo> = ArrayList<AppInfo>()
    private val updated: MutableList<AppInfo> = ArrayList<AppInfo>()
    private val removed: MutableList<AppInfo> = ArrayList<AppInfo>()
    /**
     * Set by every add and remove, but by addChild only on request; decides whether
     * dispatchChanges invalidates the host cache.
     */
    private var dirty: Boolean = false

    constructor(host: ItemHost) {
        this.host = host
    }

    fun addItem(updated: AppInfo) {
        // Persisted before the host sees it.
        updated.persist()
        host.addItem(updated)
        added.add(updated)
        dirty = true
    }

    fun removeItems(ids: List<ItemInfoId>) {
        // Items are looked up before the host applies the removal, while the ids still resolve.
        val removedItems = host.toItems(ids)
        removed.addAll(removedItems)
        host.applyUpdates(ids)
        dirty = true
    }

    fun removeItem(id: ItemInfoId) {
        val removedItem = host.createItemLocked(id)
        // An id the host cannot turn into an item is still removed, just not reported.
        if (removedItem != null) {
            removed.add(removedItem)
        }
        host.applyUpdate(id)
        dirty = true
    }

    fun addChild(
        child: ChangeNode,
        isDirty: Boolean
    ) {
        children.add(child)
        // The item counts as updated now, though its data changes only at dispatch.
        updated.add(child.getItem())
        // A tracker holding only children added with isDirty false stays clean, so dispatch
        // notifies without invalidating the cache.
        if (!dirty && isDirty) {
            dirty = true
        }
    }

    fun dispatchChanges() {
        // The summary text is built but not used.
        StringBuilder(("Item info changed. Added: " + added) + " Updated: ").append(updated)
            .append(" Removed: ").append(removed)
        // With nothing recorded, no change is applied and listeners hear nothing.
        if (!added.isEmpty() || !updated.isEmpty() || !removed.isEmpty()) {
            for (child in children) {
                child.applyChange()
            }
            // The cache is dropped after the children apply and before listeners are told.
            if (dirty) {
                host.invalidateCache()
            }
            host.notifyChanges(added, updated, removed)
        }
    }
}

// The ids the checks above compare, under the names they use.
private fun AppInfo.getInfo(): ItemInfoId = id

private fun AppInfoShortcut.getAppInfo(): ItemInfoId = id

private fun ItemInfoId.getShortcutId(): Int = id

private fun ItemInfoId.getId(): Int = id

private fun ItemInfoId.getWidgetId(): Int = id

private fun ShortcutInfo2.getShortcutId(): Int = shortcutId

/** The model tells its listeners of the change; its callback takes the removed items second. */
private fun ItemHost.notifyChanges(added: List<AppInfo>, updated: List<AppInfo>, removed: List<AppInfo>) =
    onItemsChanged(added, removed, updated)

private fun WidgetRecord.getWidgetId(): Int = widgetId
