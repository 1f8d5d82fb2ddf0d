package app.purchase

import android.content.Context
import android.view.View
import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.scrollbar.ScrollbarModel
import java.util.Objects

/**
 * Identity follows the key instance, so two entries holding equal but distinct keys are not equal.
 */
abstract class AppEntry protected constructor(
    private val launcher: LauncherRoot,
    private val key: app.purchase.ItemSource,
    ids: Array<Int>,
    private val parent: AppEntry?,
): IdFilterListener(ids), LauncherLayoutMetrics.LayoutListener {

    private val store = launcher.homeScreen
    /**
     * setItems stores the given list itself rather than a copy. getItems and getItemList return
     * that same list.
     */
    private var items: MutableList<StatefulItem> = ArrayList(0)
    var scrollTargets: List<ScrollbarModel.SectionEntry> = emptyList()
        protected set
    open val host: ActionItem? = null
    open val recyclerView: SearchState? = null
    open val visible: Boolean = false

    private var refreshPending = false

    open fun clearRefreshPending() {
        refreshPending = false
    }

    fun markRefreshPending() {
        refreshPending = true
    }

    protected fun isRefreshPending(): Boolean {
        return refreshPending
    }

    open fun subscribeToEvents() {
        launcher.entryLoader.register(this)
        launcher.entryUpdater.subscribe(this)
    }

    open fun isHeader(): Boolean {
        return false
    }

    open fun refreshAndNotify() {
        // Filtered entries skip the update step but are still loaded.
        if (!isEmpty) launcher.entryUpdater.update(this)
        launcher.entryLoader.load(this, false)
    }

    open fun onBindView(view: View) {}

    open fun onItemBound(view: View) {}

    open fun onItemLongClick(view: View): Boolean {
        return false
    }

    open fun onItemMoved(from: Int, to: Int): Boolean {
        return false
    }

    /**
     * @return Whether the entry is checked
     */
    fun isChecked(): Boolean {
        return store.isCurrentScreen(this)
    }

    open fun isShown(): Boolean {
        // A child's visibility follows its parent; an entry without a parent follows the root.
        return if (parent != null)
            store.isEntryShown(parent)
        else
            store.isRootShown()
    }

    protected fun removeFromGroup() {
        // Group removal applies only while this entry is the current screen.
        if (!isChecked()) return
        launcher.groupManager.remove(this)
    }

    /**
     * Detaches this entry from its group and registry and pushes its items to the store.
     */
    fun release() {
        removeFromGroup()
        launcher.entryRegistry.remove(this)
        // The items are pushed to the store after the entry has left its group and the registry.
        store.updateItems(items, true)
    }

    fun wrapMatchingItems(targetPackages: List<PackageUserFilter>) {
        // Read once, so every replacement in this pass notifies consistently.
        val isChecked = isChecked()
        for (i in 0 until items.size) {
            val item = items[i]
            if (item is BaseListItem && item.info.packageUserKey in targetPackages) {
                // Replaced at the same index, so the position passed to notifyItemChanged still
                // points at it.
                items[i] = launcher.itemFactory.wrap(launcher, item)
                if (isChecked) store.notifyItemChanged(i)
            }
        }
    }

    protected open fun handlesOwnLayout(): Boolean {
        return false
    }

    protected fun getItemList(): MutableList<StatefulItem> {
        return items
    }

    fun getItems(): List<StatefulItem> {
        return items
    }

    protected fun setItems(items: MutableList<StatefulItem>) {
        this.items = items
    }

    fun getKey(): ItemSource {
        return key
    }

    protected fun getLauncher(): LauncherRoot {
        return launcher
    }

    open fun isEnabled(): Boolean {
        return true
    }

    protected fun getStore(): HomeScreenController {
        return store
    }

    protected fun getContext(): Context {
        return launcher.context
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AppEntry) return false

        // The keys are compared by reference; hashCode still hashes the key, which stays
        // consistent with this.
        return this.key === other.key
    }

    override fun hashCode(): Int {
        return Objects.hash(this.key)
    }

    override fun toString(): String {
        return "HgT4yRizR+0/fg: $key"
    }

    override fun onLayoutChanged(metrics: LauncherLayoutMetrics) {}
}
