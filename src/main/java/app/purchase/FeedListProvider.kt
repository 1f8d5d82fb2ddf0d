package app.purchase

import dralalio.launcher.core.LauncherRoot

/**
 * A home-list provider over one of the root's default feeds: its items are a snapshot of the
 * feed, taken again when HomeScreen reports that the feed with [feedId] changed
 * (onListChanged); each item becomes an AlignedItem of [alignment] at its index in the feed, so
 * the rows keep the feed's order.
 */
abstract class FeedListProvider(
    launcher: LauncherRoot,
    source: HomeScreen,
    private val feedId: Int,
    private val alignment: Alignment,
) : ListProvider(launcher, source) {

    private var items: List<AppInfo> = emptyList()

    protected abstract fun feed(): FeedData

    override fun getItems(): List<AppInfo> = items

    override fun createItem(item: AppInfo): AlignedItem? {
        val index = items.indexOf(item)
        return if (index >= 0) AlignedItem(getLauncher(), index, alignment, 0, item) else null
    }

    /** Takes a new snapshot when the changed list is this provider's feed. */
    fun onListChanged(index: Int) {
        if (index == feedId) reload()
    }

    protected fun reload() {
        items = feed().getItemsOrEmpty()
    }

    /** Takes a new snapshot and has the home screen rebuild the rows of every item it holds. */
    fun reloadHsis() {
        val old = items
        reload()
        getSource().updateItems(LinkedHashSet(old + items))
    }
}
