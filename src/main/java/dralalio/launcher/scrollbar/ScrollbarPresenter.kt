package dralalio.launcher.scrollbar

import androidx.lifecycle.MutableLiveData
import app.purchase.AppEntry
import common.AppInfo
import common.CollectionUtils
import app.purchase.HomeEvent
import app.purchase.HomeEventDispatcher
import app.purchase.HomeScreenController
import common.ItemSource
import common.ScrollNavigator
import app.purchase.TileAdapter
import dralalio.launcher.core.LauncherContext

/**
 * Presenter for the scrollbar. Holds the item adapter and dispatches scroll events.
 */
class ScrollbarPresenter(
        private val host: LauncherContext,
        private val scrollbarView: HomeScreenController,
        private val navigator: ScrollNavigator
) : HomeEventDispatcher.TickListener {
    /**
     * The [TileAdapter] of the home screen.
     */
    private var adapter: TileAdapter =
        scrollbarView.itemAdapter

    /**
     * Section entries posted while a header entry is shown.
     */
    private var allItems: List<ScrollbarModel.SectionEntry> = CollectionUtils.emptyList()

    /**
     * The entry displayed currently.
     */
    private var currentEntry: AppEntry? = null

    /**
     * Item which is pending to be scrolled to.
     */
    private var pendingItem: AppInfo? = null

    /**
     * Screen of the pending item. Used in combination with pending item to scroll to an item in the
     * recycler view.
     */
    private var pendingList: AppEntry? = null

    /**
     * Whether [allItems] has been posted to the items live data.
     */
    private var listPosted: Boolean = false

    /**
     * Whether to hide the scrollbar in the default home screen.
     */
    private var hideInHome: Boolean = false

    /**
     * Whether the recycler is being scrolled.
     */
    var scrolling: Boolean = false
        private set

    private val itemsLiveData: MutableLiveData<List<ScrollbarModel.SectionEntry>> = MutableLiveData()

    /**
     * Visibility of the scrollbar.
     */
    private val visibleLiveData: MutableLiveData<Boolean> = MutableLiveData()

    /**
     * Loads the hiding setting and registers as listener.
     */
    init {
        hideInHome =
                host.preferences.getBoolean("dralalio.launcher.key.HIDE_SCROLLBAR_IN_HOME", false)

        host.eventDispatcher.addListener(this)
    }

    /**
     * Returns the live data for the users to listen for list items.
     */
    fun getItems(): MutableLiveData<List<ScrollbarModel.SectionEntry>> =
            itemsLiveData

    /**
     * Returns live data for the users to listen on scrollbar visibility.
     */
    fun getVisible(): MutableLiveData<Boolean> =
            visibleLiveData

    fun emitRecyclerViewCancel() {
        host.eventDispatcher.postEvent(
                HomeEvent.SCROLL_RECYCLER_VIEW_CANCEL
        )
    }

    /**
     * Emits a scroll to top event.
     */
    fun emitScrollToTop() {
        host.eventDispatcher.postEvent(
                HomeEvent.SCROLL_TO_TOP
        )
    }

    /**
     * Emits a scroll cancel event.
     */
    private fun emitScrollCancel() {
        host.eventDispatcher.postEvent(
                HomeEvent.SCROLL_CANCEL
        )
    }

    private fun emitScrollToItem() {
        host.eventDispatcher.postEvent(
                HomeEvent.SCROLL_TO_ITEM_INFO
        )
    }

    /**
     * Notifies the items of the current entry about the selected section.
     */
    private fun notifyListeners(selected: ScrollSection) {
        currentEntry?.getItems()?.forEach { item -> item.updateSelection(selected) }
    }

    /**
     * Restores the item in the recycler view that should be scrolled to during the next update.
     */
    private fun restorePendingItem() {
        pendingItem?.apply {
            pendingList?.let { list -> setPendingItem(this, list) }
        }
    }

    fun onPagesChanged(entry: AppEntry) {
        if (entry.isHeader()) {
            // Posts allItems once per run of header entries. Later changes come through
            // updateItems while listPosted is true.
            if (!listPosted) {
                itemsLiveData.setValue(allItems)
                listPosted = true
            }
        } else {
            currentEntry = entry
            // Reset so the next header entry posts allItems again over these targets.
            listPosted = false
            itemsLiveData.setValue((entry.scrollTargets))
        }
    }

    fun onItemClicked(controller: ScrollbarController, entry: ScrollbarModel.SectionEntry) {
        if (entry.isHeader) {
            if (!scrollbarView.showFab()) {
                emitScrollToTop()
            }
        } else {
            // listPosted means the header section list is the one on screen.
            if (listPosted) {
                scrollbarView.showSwipeSettings()
            }
            controller.scrollToSection(entry)
            notifyListeners(entry.section)
            scrollbarView.notifyItemsInserted()
        }
    }

    /**
     * Switches to the screen of the pending item and scrolls to it.
     */
    fun clearPendingItem(controller: ScrollbarController) {
        if (pendingItem != null) {
            if (pendingList != null) {
                scrollbarView.switchScreen(pendingList!!, false)

                // Looked up after switching screens. A negative index means the item isn't there,
                // and no scroll happens.
                val pos: Int = adapter.findFirstIndexOf(pendingItem!!)
                if (pos >= 0) {
                    controller.scrollToPosition(pos)
                }

                pendingList = null
            }

            // Cleared even when pendingList was null, which drops the item without scrolling.
            pendingItem = null
        }
    }

    /**
     * The home list's scrollbar is ready: the pending item, if any, is shown and scrolled to.
     */
    fun attach(controller: ScrollbarController) {
        clearPendingItem(controller)
    }

    /**
     * Updates the scroller hiding settings.
     */
    fun setHideInHome(hide: Boolean) {
        hideInHome = hide
        updateVisibility()
    }

    fun setPendingItem(item: AppInfo, list: AppEntry) {
        pendingItem = item
        pendingList = list
        // While scrolling, the event is deferred until setScrolling(false) restores it.
        if (!scrolling) {
            emitScrollToItem()
        }
    }

    fun updateVisibility(visible: Boolean = scrollbarView.getCurrentMode() == ItemSource.HOME) {
        // Off only when hiding is enabled and the home mode is shown. Every other combination
        // keeps the scrollbar visible.
        val isOn = !hideInHome || !visible
        // Posts only on the first call or on a change, so observers don't get repeated equal
        // values.
        if (visibleLiveData.getValue() == null || visibleLiveData.getValue() != isOn) {
            visibleLiveData.setValue(isOn)
        }
    }

    override fun onRefresh() {
        emitScrollCancel()
    }

    override fun onTick(tick: Long) {}

    fun setScrolling(controller: ScrollbarController, scrolling: Boolean, flags: Int) {
        this.scrolling = scrolling
        if (scrolling) {
            // The recycler is refreshed before the navigator is told that scrolling started.
            controller.refreshRecycler()

            navigator.onScrollingChanged(scrolling)
        } else {
            val isCurrentPage: Boolean = scrollbarView.pageState == currentEntry
            var itemCount = 0
            currentEntry?.getItems()?.run {
                // Now that scrolling is false, this re-posts the pending item and emits the
                // scroll-to-item event that was held back while scrolling.
                restorePendingItem()
                // Each run of items ended by one that can't be selected (or by the end) is notified
                for (i in 0..size) {
                    // The range runs to size inclusive, so i == size ends the last run. With 5
                    // items where item 2 fails trySelect, ranges (0, 2) and (3, 2) are notified.
                    // trySelect runs on every item even when this isn't the current page.
                    if (i >= size || !get(i).trySelect()) {
                        if (isCurrentPage) {
                            val childCount = i - itemCount
                            if (childCount > 0) {
                                scrollbarView.notifyItemRangeChanged(
                                        itemCount,
                                        childCount
                                )
                            }
                        }
                        itemCount = i + 1
                    }
                }
                // The navigator hears that scrolling stopped only when the current entry has
                // items.
                navigator.onScrollingChanged(scrolling)
            }
        }
    }

    /**
     * Replaces the sections shown for header entries and posts them if they are displayed.
     */
    fun updateItems(list: List<ScrollbarModel.SectionEntry>) {
        allItems = list
        if (listPosted) {
            itemsLiveData.setValue(list)
        }
    }
}
