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
    @get:JvmName("launcherRoot") protected val launcher: LauncherRoot,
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
    open val host: ActionItem? get() = getDoneAction()
    open val recyclerView: SearchState? get() = getSelectionSummary()

    /** The root under the other names subclasses use. */
    protected val core: LauncherRoot
        get() = launcher
    protected val launcherContext: LauncherRoot
        get() = launcher
    @get:JvmName("screenContext")
    protected val context: Context
        get() = launcher.context
    @get:JvmName("itemListValue")
    protected val itemList: MutableList<StatefulItem>
        get() = items

    /**
     * The title the search bar shows for this screen, under the names screens override; the
     * search state (recyclerView) falls back to it.
     */
    open val title: SearchState? get() = null
    open fun getTitleState(): SearchState? = title
    open fun getSearchState(): SearchState? = getTitleState()
    open val visible: Boolean = false

    /**
     * The floating action button of this screen; by default the screen's action (host).
     */
    open var fab: ActionItem? = null
        get() = field ?: host

    /**
     * Whether the screen's controls are enabled; by default whether it is visible.
     */
    open val enabled: Boolean
        get() = visible

    /**
     * The search action shown in the toolbar of this screen, if any.
     */
    open var toolbarAction: ActionItem? = null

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
        launcher.layoutMetrics.addListener(this, false)
        launcher.actionMenu.sections.add(this)
    }

    open fun isHeader(): Boolean {
        return false
    }

    open fun refreshAndNotify() {
        // Filtered entries skip the update step but are still loaded.
        if (!isEmpty) launcher.actionMenu.sections.add(this)
        launcher.layoutMetrics.addListener(this, false)
    }

    open fun onBindView(view: View) {}

    open fun onItemBound(view: View) {}

    open fun onItemLongClick(view: View): Boolean {
        return false
    }

    open fun onItemMoved(from: Int, to: Int): Boolean {
        return moveItem(from, to)
    }

    /**
     * Moves a row of this screen's list; false when the screen keeps its order.
     */
    open fun moveItem(from: Int, to: Int): Boolean {
        return false
    }

    /**
     * The action button of this screen (host), if any; selection screens give their done action.
     */
    open fun getDoneAction(): ActionItem? {
        return null
    }

    /**
     * What the search bar shows for this screen (recyclerView); a search screen builds it from its
     * query, a selection screen from its selection.
     */
    open fun getSelectionSummary(): SearchState? {
        return buildState()
    }

    open fun buildState(): SearchState? {
        return getSearchState()
    }

    /**
     * Called once the list view of this screen is created, and again when a tapped row changed the selection it shows
     * (SelectableItem).
     */
    open fun onViewCreated(view: View) {}

    /**
     * Whether the rows must be loaded on the next refresh.
     */
    open fun needsLoad(): Boolean {
        return true
    }

    /**
     * Called when the screen is left or its query cleared.
     */
    open fun onReset() {}

    /** Called each time this screen becomes the current screen, after its refresh. */
    open fun onScreenEntered() {}

    open fun onShow() {}

    open fun onHide() {}

    open fun onDestroy() {}

    /** True when the screen handled the back press itself. */
    open fun onBackPressed(): Boolean {
        return false
    }

    /** Whether back or a tap outside may leave this screen. */
    open fun isClosable(): Boolean {
        return true
    }

    open fun isHomeScreen(): Boolean {
        return false
    }

    /** Whether the rows are ready to be shown. */
    open fun isLoaded(): Boolean {
        return getItemList().isNotEmpty()
    }

    open fun onFabClick(view: View) {}

    open fun onFabLongClick(view: View) {}

    /** True when the screen handled a swipe on its action button. */
    open fun onFabSwipe(view: View): Boolean {
        return false
    }

    open fun isScrollbarEnabled(): Boolean {
        return false
    }

    open fun hasFooter(): Boolean {
        return true
    }

    protected open fun supportsSearch(): Boolean {
        return false
    }

    /** The screen's settings action (the settings button while it is shown); true when handled. */
    open fun openSettings(): Boolean {
        return false
    }

    /** A selection made on this screen: it gives way to the home screen; true when it switched. */
    open fun onSelect(): Boolean {
        return getStore().showFab()
    }

    /** The model's items changed (added, removed, updated). */
    open fun onItemsChanged(added: List<AppInfo>, removed: List<AppInfo>, updated: List<AppInfo>) {}

    /** Pushes the current rows to the home list while this screen is shown. */
    protected fun refreshItems() {
        if (isChecked()) store.updateItems(items, true)
    }

    /** True when the screen handled a long press on its list. */
    open fun onLongClick(view: View?): Boolean {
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
        launcher.actionMenu.sections.remove(this)
    }

    /**
     * Detaches this entry from its group and registry; the screen that comes next pushes its own
     * items to the store (HomeScreenController.setScreen).
     */
    fun release() {
        // A screen that is left resets first (a search screen records and clears its query).
        onReset()
        removeFromGroup()
        launcher.layoutMetrics.removeListener(this)
    }

    fun wrapMatchingItems(targetPackages: List<PackageUserFilter>) {
        // Read once, so every replacement in this pass notifies consistently.
        val isChecked = isChecked()
        for (i in 0 until items.size) {
            val item = items[i]
            if (item is BaseListItem && item.info.packageUserKey in targetPackages) {
                // Replaced at the same index, so the position passed to notifyItemChanged still
                // points at it.
                items[i] = launcher.notificationHelper.decorate(launcher, item)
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

    /** The kind of this screen (its key), as the search bar reads it. */
    val screenType: ActionType
        get() = key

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

