package app.purchase

import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.ItemTouchHelper
import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.notification.ActiveMediaTracker
import dralalio.launcher.notification.ExpandableNotificationItem
import dralalio.launcher.notification.NotificationHelper
import dralalio.launcher.util.SingleLiveEvent
import dralalio.launcher.util.SwitchCaseException

class HomeScreenController(
    private val launcher: LauncherRoot
) : HomeEventDispatcher.TickListener,
    PackageChangeListener, NotificationHelper.ListenerCallback {

    val itemAdapter = TileAdapter(launcher)
    val itemTouchHelper: ItemTouchHelper.Callback = ReorderCallback(0, 0, itemAdapter)
    private var inTransition = false
    val observers = SingleLiveEvent<PluginActivity>()

    /**
     * Set only in initControllers, which must run before any screen switch or pageState accessor,
     * or these throw.
     */
    lateinit var pageState: AppEntry
        private set
    var skipTransition = false
    private val mainHandler = Handler(Looper.getMainLooper())
    private var pendingItems = mutableListOf<PackageUserFilter>()
    lateinit var swipeHandler: AllAppsScreen
        private set
    /**
     * Both screens get the same batch before it is cleared; clearing empties the list so the next
     * change posts a new flush.
     */
    private val refreshRunnable = Runnable {
        swipeController.wrapMatchingItems(pendingItems)
        swipeHandler.wrapMatchingItems(pendingItems)
        pendingItems.clear()
    }

    lateinit var swipeController: HomeScreen
        private set

    /**
     * Throws if called again before the current switch finishes; inTransition is reset before
     * onScreenEntered, so that hook may switch screens itself.
     */
    private fun setScreen(screen: AppEntry) {
        require(!inTransition) { "Updated screen during screen transition" }
        inTransition = true
        // The outgoing screen is handled first, while pageState still points to it.
        pageState.clearRefreshPending()
        if (pageState.isEnabled())
            pageState.release()
        pageState.onHide()
        pageState = screen
        launcher.icons.refresh()
        if (screen.isEnabled())
            screen.refreshAndNotify()
        screen.onShow()
        updateItems(screen.getItems(), true)
        launcher.scrollbar.onPagesChanged(screen)
        launcher.scrollbar.updateVisibility()
        inTransition = false
        pageState.onScreenEntered()
    }

    private fun updateTimers(now: Long) {
        itemAdapter.getItems().forEachIndexed { index, item ->
            if (item is ExpandableNotificationItem && item.controller.canRemoveAfter(now)) {
                itemAdapter.notifyItemChanged(index, 3)
            }
        }
    }

    fun clearMatchingNotifications(item: CheckedItem) {
        val key = item.app
        itemAdapter.getItems().forEachIndexed { index, checkable ->
            if (checkable is CheckedItem && checkable.app == key) {
                checkable.updateState()
                itemAdapter.notifyItemChanged(index, 1)
            }
        }
    }

    init {
        // Registered at construction; the event and tick listeners are added only in
        // initControllers.
        launcher.notificationHelper.addListener(this)
    }

    fun updateItems(items: List<StatefulItem>, animate: Boolean) {
        itemAdapter.submitList(items, animate)
    }

    fun openScreen(): Boolean {
        return switchScreen(SearchScreen(launcher, swipeController))
    }

    override fun onItemsChanged(
        added: List<AppInfo>,
        removed: List<AppInfo>,
        updated: List<AppInfo>
    ) {
        notifyAdapterChanged()
    }

    fun notifyAdapterChanged() = itemAdapter.changeAllItems()

    /**
     * Rebinds every row of the current screen in place, e.g. to bring back a row after a swipe
     * action or a click that changed what the rows show.
     */
    fun refresh() = notifyAdapterChanged()

    /** A tap on a row's icon in edit mode (TileAdapter.onIconToggle): the icon picker for its item. */
    fun setArtwork(info: AppInfo, iconView: ImageView) = launcher.icons.showIconPackPicker(info)

    /** Shows [screen] in front; going back leads to its parent entry. */
    fun pushScreen(screen: AppEntry) = switchScreen(screen)

    /** A double tap on the scrollbar track: the list scrolls to its top. */
    fun onScrollRequested() = launcher.eventDispatcher.scrollToTop()

    /** The screen in front. */
    val key: AppEntry
        get() = pageState

    /** The floating button's gestures go to the screen in front (its fab). */
    fun handleTap(fab: View) = pageState.onFabClick(fab)

    fun handleLongPress(fab: View) = pageState.onFabLongClick(fab)

    /** An upward fling on the floating button; true when the screen in front handled it. */
    fun canOpenDrawer(fab: View): Boolean = pageState.onFabSwipe(fab)

    /**
     * An entry without a parent is shown while the home screen is in front; a child entry while
     * its parent is in front or shown itself (AppEntry.isShown).
     */
    fun isRootShown(): Boolean = pageState == swipeController

    fun isEntryShown(entry: AppEntry): Boolean = isCurrentScreen(entry) || entry.isShown()

    fun isCurrentScreen(screen: AppEntry): Boolean {
        return pageState == screen
    }

    override fun onSelectionChanged(selection: ActiveMediaTracker.Selection?) {}
    fun notifyItemChanged(position: Int) = itemAdapter.notifyItemChanged(position)

    /**
     * force skips both the skipTransition flag and the same-key check. Returns true only when the
     * screen was actually replaced.
     */
    fun switchScreen(screen: AppEntry, force: Boolean = false): Boolean {
        if (force || (!skipTransition && pageState.getKey() != screen.getKey())) {
            setScreen(screen)
            return true
        }
        return false
    }

    fun getCurrentMode(): ItemSource = pageState.getKey()

    /**
     * The kind of the screen in front; the search bar submits only while it is the search screen
     * (its rows are the results).
     */
    val parent: ActionType
        get() = getCurrentMode()

    fun openSettings(): Boolean {
        return switchScreen(SearchScreen(launcher, swipeController))
    }

    fun handleActionKey(actionKey: String) {
        // Any other key throws SwitchCaseException, so no screen switch happens.
        val action = when (actionKey) {
            "dralalio.launcher.key.FAB_SWIPE_ACTION" -> swipeController.fabSwipeAction
            "dralalio.launcher.key.FAB_TAP_ACTION" -> swipeController.fabTapAction
            else -> throw SwitchCaseException(actionKey)
        }
        switchScreen(ActionScreen(launcher, actionKey, action))
    }

    fun relocateItem(fromPosition: Int, toPosition: Int) {
        // The source row is refreshed before the move, while fromPosition still refers to it.
        itemAdapter.notifyItemChanged(fromPosition)
        itemAdapter.notifyItemMoved(fromPosition, toPosition)
    }

    fun showFab() = switchScreen(swipeController)
    fun notifyItemsInserted() = itemAdapter.notifyItemRangeInserted(0, pageState.getItems().size)
    fun showFabNow() = switchScreen(swipeController, force = true)

    override fun onPackageNotificationChanged(info: PackageUserFilter, active: Boolean) {
        // Only active changes are queued; inactive ones are dropped.
        if (!active)
            return
        // Post the flush only once per batch of pending items
        if (pendingItems.isEmpty())
            mainHandler.post(refreshRunnable)
        // Adding after the post works when this runs on the main thread, because the posted
        // runnable only runs on a later looper pass and still sees this item.
        pendingItems.add(info)
    }

    fun isScreenLoaded(): Boolean = pageState.isLoaded()
    fun isViewVisible(view: View) = pageState.onItemLongClick(view)
    fun attachView(view: View) = pageState.onBindView(view)

    fun canMoveItem(from: Int, to: Int): Boolean {
        // A move onto the same slot is refused. The target item must be draggable before the
        // current screen is asked.
        return when {
            from == to -> false
            !launcher.homeScreen
                .isDraggable(itemAdapter.getItems()[to]) -> false
            else -> pageState.onItemMoved(from, to)
        }
    }

    fun onItemMoved(fromPosition: Int, toPosition: Int) {
        itemAdapter.notifyItemMoved(fromPosition, toPosition)
    }

    /** A search submitted from the bar ([view] is its text field) opens the first result. */
    fun onSearchSubmitted(view: View) = dispatchClickToItem(view)

    fun dispatchClickToItem(view: View) {
        // Only the first item that is an InfoHsiInterface or SearchMoreAppsItem gets the click;
        // later matches are ignored.
        for (item in itemAdapter.getItems()) {
            if (item is InfoHsiInterface) {
                item.app.open(launcher, view, item, null)
                return
            } else if (item is SearchMoreAppsItem) {
                item.openMarketSearch(view)
                return
            }
        }
    }

    fun launchSettings() {
        BlacklistCategory.showHiddenAppsOrEmptyDialog(launcher)
    }

    fun addViewToState(view: View) {
        pageState.onItemBound(view)
    }

    override fun onTick(now: Long) {
        updateTimers(now)
    }

    override fun onRefresh() {}

    fun initControllers() {
        pageState = DefaultEntry(launcher)
        swipeController = HomeScreen(launcher, itemAdapter)
        swipeHandler = AllAppsScreen(launcher, swipeController)
        launcher.eventDispatcher.addListener(this)
        // A changed app (renamed, new icon) rebinds the rows of the screen in front.
        launcher.launcherModel.addListener(this)
    }

    fun onStart() {}

    fun isDraggable(item: StatefulItem): Boolean {
        // Only DragHandleTutorial items can report true.
        if (item !is DragHandleTutorial)
            return false
        return item.showHandles
    }

    fun showSwipeSettings(): Boolean {
        return switchScreen(swipeHandler)
    }

    fun notifyItemRangeChanged(start: Int, count: Int) =
        itemAdapter.notifyItemRangeChanged(start, count)
}
