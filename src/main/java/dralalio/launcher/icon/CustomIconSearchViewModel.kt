/*
 * Runs a custom icon search inside a settings item screen and shows the found icons as its rows.
 * startSearch stores the query and builds a SearchCustomIconTask from this object as loader, the
 * delegate's hsiList, the previous results and the last pending package. The outcome comes back
 * through onSearchFinished. Entering the screen opens the drawer through the event dispatcher and
 * logs an event, while clearRefreshPending closes the drawer and forgets the query and package.
 * Icon loading and adding entries go straight to the delegate.
 */
package dralalio.launcher.icon

import app.purchase.ActionType
import app.purchase.BaseSettingsItem
import app.purchase.HomeEventDispatcher
import app.purchase.ItemInfo
import app.purchase.LabelFormatter
import app.purchase.SearchState
import app.purchase.StatefulItem
import dralalio.launcher.core.LauncherRoot

class CustomIconSearchViewModel(
    root: LauncherRoot,
    private val delegate: SelectCustomIconScreen,
) : BaseSettingsItem(root, ActionType.CUSTOM_ICON_SEARCH, arrayOf(), delegate), IconLoader {

    private val loader: LabelFormatter = LabelFormatter(root)

    private val settings: HomeEventDispatcher = root.eventDispatcher

    /**
     * Null until startSearch and again after clearRefreshPending; recyclerView then reports an
     * empty query.
     */
    private var query: String? = null
    /**
     * Taken from result.query of the last finished search and passed as pendingPackage to the next
     * task.
     */
    private var lastPackage: String? = null
    private var results: List<CustomIconHsi> = mutableListOf()

    private val store
        @JvmName("searchStore") get() = homeScreen

    /** The rows of this screen (kept as a copy: setItems takes its own list). */
    private var items: List<StatefulItem>
        @JvmName("searchItems") get() = getItems()
        @JvmName("setSearchItems") set(value) = setItems(ArrayList(value))

    override val recyclerView: SearchState
        get() = SearchState(query ?: "", true)

    override fun onItemsChanged(added: List<ItemInfo>, removed: List<ItemInfo>, changed: List<ItemInfo>) = Unit

    override fun addEntry(item: IconResource) = delegate.addEntry(item)

    override suspend fun loadDrawable(index: Int) = delegate.loadDrawable(index)
    override fun getDrawable(index: Int) = delegate.getDrawable(index)

    override fun onScreenEntered() {
        super.onScreenEntered()

        settings.setDrawerOpen(true)
        launcher.eventLogger.logEvent("custom_icon_search")
    }

    override fun clearRefreshPending() {
        super.clearRefreshPending()

        settings.setDrawerOpen(false)
        query = null
        lastPackage = null
    }

    fun startSearch(query: String) {
        this.query = query

        SearchCustomIconTask(
            launcher = launcher,
            loader = this,
            results = delegate.hsiList,
            existing = results,
            pendingPackage = lastPackage,
            query = query,
            labels = loader
        )
    }

    fun onSearchFinished(result: SearchCustomIconTask.SearchResult) {
        // A result that arrives after another screen has become current is dropped, leaving
        // results and rows untouched.
        if (homeScreen.isCurrentScreen(this)) {
            lastPackage = result.query
            results = result.icons

            val updated = ArrayList(results)
            items = updated

            val animated = false
            store.updateItems(itemList, animated)
        }
    }
}

/**
 * The custom icon search under the name the search bar uses.
 */
typealias SearchCustomIconsScreen = CustomIconSearchViewModel
