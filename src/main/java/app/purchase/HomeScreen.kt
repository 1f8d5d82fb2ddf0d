/*
 * Builds and maintains the home screen's list of entries: app tiles from four providers, plus the
 * clock, widget, media player and tutorial cards. The list is kept sorted by HsiComparator (type
 * ordinal, then position). The constructor reads its preferences, registers with the model,
 * layout, notification host, event dispatcher, preferences and onboarding, then fills the list
 * once through rebuildHsiList. After that, callbacks for list edits, item updates, preference
 * changes, media selection and ticks go through refreshItem or setHsi. Both find each slot by
 * binary search and notify the adapter only while isChecked() is true. The initialized flag keeps
 * those callbacks away from the list until the first build ends, and onDestroy removes every
 * registration made in init.
 */
package app.purchase

import android.content.SharedPreferences
import android.view.View
import dralalio.launcher.R
import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.notification.ActiveMediaTracker
import dralalio.launcher.notification.NotificationHelper
import dralalio.launcher.notification.NotificationListener
import dralalio.launcher.util.FabFallback
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.PackageEntryList
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.insertionIndex
import dralalio.launcher.widget.LauncherWidgetItem
import dralalio.launcher.widget.IconItem as WidgetHsi
import java.util.ArrayList
import java.util.Collections
import java.util.Comparator
import java.util.LinkedHashSet
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class HomeScreen(
    ln: LauncherRoot,
    private val adapter: TileAdapter
) : AppEntry(ln, ItemSource.HOME, arrayOf(4, 6, 9, 1, 7), null), OnboardingEventBus.Listener, PackageChangeListener,
    SingletonFeed.Listener, SharedPreferences.OnSharedPreferenceChangeListener, HomeEventDispatcher.TickListener, OnboardingProvider,
    NotificationHelper.ListenerCallback {

    /**
     * The media player entry now in the list, or null; it changes only through setMediaPlayerHsi,
     * which releases the old one first.
     */
    private var mediaPlayerHsi: MediaPlayerHsi? = null
    /**
     * The widget entry now in the list, or null; set and cleared only by setWidget.
     */
    private var widgetHsi: WidgetHsi? = null
    /**
     * Read from preferences by setHideDesktopLabels and applied to each entry as rebuildHsiList or
     * createHsiFor creates it.
     */
    private var hideDesktopLabels: Boolean = false
    /**
     * The last clock entry passed to setHsi; refreshClockHsi finds its row by equality against
     * this value.
     */
    private var clockHsi: ClockHsi? = null
    private val appsHsiProvider: AppsHsiProvider
    val recentHsiProvider: RecentHsiProvider
    private val appHsi: PrimaryHsiProvider
    val shortcutHsiProvider: ShortcutHsiProvider
    private val notificationHost: NotificationHelper
    private val prefs: SharedPreferences
    /**
     * Mirrors the SHOW_MOST_USED_TUTORIAL preference through setShowMostUsedTutorial and gates
     * requestMostUsedTutorial and isFeaturePending.
     */
    private var showMostUsedTutorial: Boolean
    /**
     * Order matters: rebuildHsiList skips items an earlier provider already showed, and
     * createHsiFor keeps the first non-null entry, so appHsi wins over the shortcut, apps and
     * recent providers.
     */
    private val hsiProviders: MutableList<ListProvider>
    private var showClock: Boolean = false
    private var showCalendar: Boolean = false
    var swapClockWithWidget: Boolean = false
        private set
    /**
     * The list must stay sorted by this comparator, because searchHsi locates slots with a binary
     * search.
     */
    private val comparator: Comparator<StatefulItem> = HsiComparator()
    /**
     * Null when the preference is unset or negative; createFab then picks the help icon and
     * onFabClick does nothing.
     */
    var fabTapAction: AppInfo? = null
        private set
    /**
     * At startup it falls back to LauncherAction(ln, 2) when unset, but a later change of the key
     * stores findItem's result, which may be null.
     */
    var fabSwipeAction: AppInfo? = null
        private set
    /**
     * Null while the GOOGLE_BUTTON preference is false; rebuilt by createFab when the button or
     * tap-action preferences change.
     */
    override var fab: ActionItem?
    override val enabled: Boolean
    private var showMediaPlayer: Boolean = false
    /**
     * Listeners are registered in init before the first rebuild, so onListContentChanged,
     * refreshItem and onItemsChanged return early until this turns true.
     */
    private var initialized: Boolean = false

    /**
     * Fields read here must be set before rebuildHsiList runs, since it uses the providers,
     * notificationHost and hideDesktopLabels.
     */
    init {
        appsHsiProvider = AppsHsiProvider(ln, this)
        recentHsiProvider = RecentHsiProvider(ln, this)
        appHsi = PrimaryHsiProvider(ln, this)
        shortcutHsiProvider = ShortcutHsiProvider(ln, this)
        notificationHost = ln.notificationHost
        prefs = ln.prefs
        showMostUsedTutorial = prefs.getBoolean("dralalio.launcher.key.SHOW_MOST_USED_TUTORIAL", true)
        hsiProviders = mutableListOf<ListProvider>(appHsi, shortcutHsiProvider, appsHsiProvider, recentHsiProvider)
        showClock = ln.prefs.getBoolean("dralalio.launcher.key.SHOW_CLOCK", true)
        showCalendar = ln.prefs.getBoolean("dralalio.launcher.key.SHOW_CALENDAR", true)
        swapClockWithWidget = ln.prefs.getBoolean("dralalio.launcher.key.SWAP_CLOCK_WITH_WIDGET", false)
        fabTapAction = findItem("dralalio.launcher.key.FAB_TAP_ACTION")
        fabSwipeAction = findItem("dralalio.launcher.key.FAB_SWIPE_ACTION") ?: LauncherAction(ln, 2)
        // createFab reads fabTapAction, so it has to follow the two findItem calls.
        fab = createFab()
        enabled = true
        showMediaPlayer = prefs.getBoolean("dralalio.launcher.key.SHOW_MEDIA_PLAYER", true)
        // Passing false only loads the preference; the list is still empty, so there is nothing to
        // relabel.
        setHideDesktopLabels(false)
        ln.launcherModel.addListener(this)
        ln.homeData.layout.addListener(this)
        rebuildHsiList()
        initialized = true
        ln.notificationHost.addListener(this)
        ln.eventDispatcher.addListener(this)
        prefs.registerOnSharedPreferenceChangeListener(this)
        ln.onboarding.setListener(this)
        // Applies the swap preference at start-up: the clock height is set and committed, the
        // clock and widget entries are rebuilt, and the list scrolls to the top after 100 ms.
        setHsiClockOrder()
        if (fabTapAction == null) {
            val context = ln
            context.launch {
                delay(100)
            }
        }
        appHsi.reloadHsis()
    }

    /**
     * Asks onboarding for the most-used explanation only while the preference flag is still true;
     * it is called after each rebuild and each item update.
     */
    private fun requestMostUsedTutorial() {
        if (showMostUsedTutorial) {
            getLauncher().onboarding.request(TutorialType.MOST_USED_EXPLANATION, this)
        }
    }

    /**
     * Clears the list, then adds each provider's entries in hsiProviders order, skipping items
     * that already have a HomeInfoHsi from an earlier provider.
     */
    private fun rebuildHsiList() {
        setItems(ArrayList())
        for (provider in hsiProviders) {
            // Only the entries present before this provider started are checked for duplicates.
            val size = getItemList().size
            // Each item is checked with a linear scan, so the cost grows with the item count times
            // the current list size.
            for (item in provider.items()) {
                var i = 0
                while (i < size) {
                    val hsi = getItemList()[i]
                    if (hsi is HomeInfoHsi && hsi.item == item) {
                        break
                    }
                    i++
                }
                if (i == size) {
                    val hsi = provider.createHsi(item)
                    if (hsi != null) {
                        // The cast throws ClassCastException if decoration returns anything other
                        // than a HomeInfoHsi.
                        val decorated = notificationHost.decorate(getLauncher(), hsi) as HomeInfoHsi
                        if (hideDesktopLabels) {
                            decorated.setLabelHidden(true)
                        }
                        getItemList().add(decorated)
                    }
                }
            }
        }
        requestMostUsedTutorial()
        // Clearing the list dropped any tutorial cards, so every request still pending in
        // onboarding is replayed to put its card back.
        for (request in getLauncher().onboarding.pendingRequests) {
            onTutorialRequested(request)
        }
        // The clock and widget entries are added again at their sorted slots after the clear.
        updateClockHsi()
        updateWidgetHsi()
    }

    /**
     * The index selects an entry of homeData.lists. For any index but 6, the dock's items are
     * refreshed as well; for example, inserting into list 2 refreshes that list's items, the new
     * item and every dock item.
     */
    private fun onListContentChanged(index: Int, items: MutableSet<AppInfo>) {
        if (!initialized) {
            return
        }
        appHsi.onListChanged(index)
        recentHsiProvider.onListChanged(index)
        if (index != 6) {
            items.addAll(getLauncher().homeData.dockList.items)
        }
        updateItems(items)
    }

    /**
     * Returns the first provider's non-null entry, decorated and with its label hidden as
     * preferred; null makes refreshItem remove any existing entry for the item.
     */
    private fun createHsiFor(item: AppInfo): HomeInfoHsi? {
        for (provider in hsiProviders) {
            val hsi = provider.createHsi(item)
            if (hsi != null) {
                val decorated = notificationHost.decorate(getLauncher(), hsi) as HomeInfoHsi
                if (hideDesktopLabels) {
                    decorated.setLabelHidden(true)
                }
                return decorated
            }
        }
        return null
    }

    /**
     * The clock's place against the widget (CLOCK above it, CLOCK_SECONDARY below when swapped)
     * and the clock's height follow the swap preference, as on its change.
     */
    private fun setHsiClockOrder() = onReplaceClockWithWidgetUpdated()

    /**
     * The old clock entry goes through setHsi with false first, which removes it when found. The
     * new one is added once the grid height matches the swap setting.
     */
    private fun onReplaceClockWithWidgetUpdated() {
        val clockHsi = this.clockHsi
        if (clockHsi != null) {
            setHsi(clockHsi, false)
        }
        swapClockWithWidget = getLauncher().prefs.getBoolean("dralalio.launcher.key.SWAP_CLOCK_WITH_WIDGET", false)
        val grid = getLauncher().grid
        val clockHeight: Int
        if (swapClockWithWidget) {
            val widget = getLauncher().homeData.layout.widget as LauncherWidgetItem?
            val widgetRows = widget?.rowCount ?: 0
            // For example, with clockRows 4 and a 3-row widget, the clock gets heightForRows(1);
            // with no widget, widgetRows is 0 and it gets heightForRows(4).
            clockHeight = grid.heightForRows(grid.clockRows - widgetRows)
        } else {
            clockHeight = grid.defaultClockHeight()
        }
        grid.setClockHeight(clockHeight)
        // The grid change is committed before the clock and widget entries are rebuilt.
        grid.commit()
        updateClockHsi()
        updateWidgetHsi()
        // The scroll runs in a coroutine after a 100 ms delay, so it happens after this call has
        // returned.
        getLauncher().launch {
            delay(100)
            getLauncher().eventDispatcher.scrollToTop()
        }
    }

    /**
     * Null removes the widget entry. A widget builds a WidgetHsi spanning the clock rows when
     * swapped (0 rows otherwise), adds or replaces it, and drops a media player from the same
     * package.
     */
    private fun setWidget(item: AppInfo?) {
        if (item == null) {
            // With no widget entry there is nothing to remove, and the swap preference is left as
            // it is.
            val widgetHsi = this.widgetHsi ?: return
            setHsi(widgetHsi, false)
            this.widgetHsi = null
            if (swapClockWithWidget) {
                // Writing false here reaches onSharedPreferenceChanged, which reruns
                // onReplaceClockWithWidgetUpdated for the unswapped layout.
                val editor = getLauncher().prefs.edit()
                editor.putBoolean("dralalio.launcher.key.SWAP_CLOCK_WITH_WIDGET", false)
                editor.apply()
            }
            val playingPackage =
                NotificationListener.getConnectedListener()?.dotsController?.selection?.controller?.packageName
            // updateMediaPlayer holds back a player whose package matches the widget's, so a
            // player can return once that widget is gone.
            if (playingPackage == widgetHsi.item.packageName) {
                refreshMediaPlayer()
            }
        } else {
            val newWidgetHsi = WidgetHsi(
                getLauncher(),
                item as LauncherWidgetItem,
                if (swapClockWithWidget) getLauncher().grid.clockRows else 0
            )
            val mediaPlayerHsi = this.mediaPlayerHsi
            setHsi(newWidgetHsi, true)
            widgetHsi = newWidgetHsi
            // A widget from the playing app takes the player's place, so the player entry is
            // removed.
            if (mediaPlayerHsi != null && newWidgetHsi.item.packageName == mediaPlayerHsi.packageName) {
                setMediaPlayerHsi(null)
            }
        }
    }

    /**
     * Stores the flag in memory and in preferences; the tutorial card's click listener passes
     * false to stop further requests.
     */
    private fun setShowMostUsedTutorial(show: Boolean) {
        showMostUsedTutorial = show
        val editor = prefs.edit()
        editor.putBoolean("dralalio.launcher.key.SHOW_MOST_USED_TUTORIAL", show)
        editor.apply()
    }

    /**
     * Collections.binarySearch returns the index of an entry with equal type and position, or
     * -(insertion point) - 1 when none exists; for example, insertion point 3 gives -4.
     */
    private fun searchHsi(hsi: StatefulItem, list: List<StatefulItem>): Int {
        return Collections.binarySearch(list, hsi, comparator)
    }

    /**
     * The preference holds a packed item id, and -1 (the default) or any negative value yields
     * null.
     */
    private fun findItem(key: String): AppInfo? {
        val id = prefs.getInt(key, -1)
        val item: AppInfo?
        if (id >= 0) {
            val itemKey = ItemInfoId.fromPacked(id)
            item = getLauncher().launcherModel.createItemLocked(itemKey)
        } else {
            item = null
        }
        return item
    }

    private fun refreshMediaPlayer() {
        val session = NotificationListener.getConnectedListener()?.dotsController?.selection
        updateMediaPlayer(session)
    }

    /**
     * The same instance is a no-op. Otherwise the old player is released, then the new one is
     * inserted or replaces its slot; with null, the old entry is removed.
     */
    private fun setMediaPlayerHsi(hsi: MediaPlayerHsi?) {
        if (mediaPlayerHsi == hsi) {
            return
        }
        mediaPlayerHsi?.release()
        if (hsi != null) {
            setHsi(hsi, true)
        } else {
            setHsi(mediaPlayerHsi, false)
        }
        mediaPlayerHsi = hsi
        // The search bar's media player flag follows whether a player entry exists after this
        // change.
        getLauncher().mediaPlayerBar.setShown(hsi != null)
    }

    /**
     * Returns true when the list changed. It creates a fresh entry for the item, finds its
     * existing row by a linear scan, and then removes, inserts, replaces or moves it.
     */
    private fun refreshItem(item: AppInfo): Boolean {
        if (!initialized) {
            return false
        }
        // Captured before the list is edited, so each notify call matches whether the adapter was
        // bound at the start.
        val bound = isChecked()
        var existing: HomeInfoHsi? = null
        val updated = createHsiFor(item)
        var index = 0
        for (hsi in getItemList()) {
            if (hsi is HomeInfoHsi && hsi.item == item) {
                existing = hsi
                break
            }
            index++
        }
        if (updated == null) {
            if (existing != null) {
                getItemList().removeAt(index)
                if (bound) {
                    adapter.notifyItemRemoved(index)
                }
                return true
            }
            return false
        }
        val searchResult = searchHsi(updated, getItemList())
        var insertAt = LauncherUtil.insertionIndex(searchResult)
        if (existing == null) {
            getItemList().add(insertAt, updated)
            if (bound) {
                adapter.notifyItemInserted(insertAt)
            }
            return true
        }
        if (index == insertAt) {
            getItemList()[index] = updated
            if (bound) {
                adapter.notifyItemChanged(index)
            }
            return true
        }
        // When the old entry sorts before the new one, it sits below the insertion point, so
        // removing it shifts that point down by one. For example, old at 2 and point 5 gives
        // removal at 2 and insertion at 4.
        val order = comparator.compare(existing, updated)
        getItemList().removeAt(index)
        if (order < 0) {
            insertAt--
        }
        getItemList().add(insertAt, updated)
        if (bound) {
            adapter.notifyItemMoved(index, insertAt)
        }
        return true
    }

    /**
     * Returns null when the button preference is off, and a plain Google icon when FabFeature is
     * disabled. Icon type 1 derives the icon from the tap action, type 2 uses the outlined icon,
     * and any other value throws SwitchCaseException.
     */
    private fun createFab(): ActionItem? {
        if (!prefs.getBoolean("dralalio.launcher.key.GOOGLE_BUTTON", false)) {
            return null
        }
        // Starts as the Google icon, which is kept for the two Google search packages below.
        var iconRes = R.drawable.ic_google
        if (!FabFeature.isEnabled()) {
            return ActionItem(getContext(), R.drawable.ic_google)
        }
        val tapAction = fabTapAction
        val iconType = prefs.getInt("dralalio.launcher.key.FAB_ICON_TYPE", 1)
        if (iconType != 1) {
            if (iconType != 2) {
                throw SwitchCaseException(iconType)
            }
            iconRes = R.drawable.ic_niagara_outlined
        } else if (tapAction == null) {
            iconRes = R.drawable.ic_help_24dp
        } else if (tapAction is LauncherAction) {
            iconRes = tapAction.iconRes()
        } else {
            when (tapAction.packageName) {
                // Google search apps keep the Google icon.
                "com.google.android.googlequicksearchbox", "com.google.android.apps.searchlite" -> Unit
                else -> {
                    // Category bits are tested in order and the first match wins; for example,
                    // flags 0x14 set both 4 and 0x10 and give the message icon.
                    iconRes = if (tapAction is InstalledApp) {
                        val flags = tapAction.categoryFlags()
                        when {
                            (flags and 4L) == 4L -> R.drawable.ic_message_24dp
                            (flags and 0x10L) == 0x10L -> R.drawable.ic_music_note_24dp
                            (flags and 0x40L) == 0x40L -> R.drawable.ic_web_24dp
                            (flags and 0x100L) == 0x100L -> R.drawable.ic_camera_24dp
                            (flags and 0x400L) == 0x400L -> R.drawable.ic_call_24dp
                            else -> R.drawable.ic_fab_fallback
                        }
                    } else {
                        R.drawable.ic_fab_fallback
                    }
                }
            }
        }
        return ActionItem(getContext(), iconRes)
    }

    private fun refreshItems(items: Collection<AppInfo>) {
        for (item in items) {
            refreshItem(item)
        }
    }

    /**
     * With the player turned off, any entry is removed. A null session removes the current player,
     * and the same session index only swaps in the new notification. Otherwise a new player is
     * built unless the widget shows the session's package.
     */
    private fun updateMediaPlayer(session: ActiveMediaTracker.Selection?) {
        val current = mediaPlayerHsi
        if (!showMediaPlayer) {
            setMediaPlayerHsi(null)
            return
        }
        if (current != null) {
            if (session == null) {
                setMediaPlayerHsi(null)
                return
            }
            // Keeping the same entry avoids removing and re-adding its row for a routine
            // notification update.
            if (current.sessionId == session.index) {
                current.setMediaNotification(session.notification)
                return
            }
        }
        var newHsi: MediaPlayerHsi? = null
        if (session != null) {
            val widgetHsi = this.widgetHsi
            if (widgetHsi == null || widgetHsi.item.packageName != session.controller.packageName) {
                newHsi = MediaPlayerHsi(getLauncher(), session)
            }
        }
        setMediaPlayerHsi(newHsi)
    }

    /**
     * Reloads both flags and rebuilds the clock entry from them.
     */
    private fun reloadClockSettings() {
        showClock = getLauncher().prefs.getBoolean("dralalio.launcher.key.SHOW_CLOCK", true)
        showCalendar = getLauncher().prefs.getBoolean("dralalio.launcher.key.SHOW_CALENDAR", true)
        updateClockHsi()
    }

    /**
     * Notifies the store for the row holding clockHsi; a non-empty list without it is logged
     * rather than thrown, and an empty list is skipped silently.
     */
    private fun refreshClockHsi() {
        val size = getItemList().size
        for (i in 0 until size) {
            if (getItemList()[i] == clockHsi) {
                getStore().notifyItemChanged(i)
                return
            }
        }
        if (getItemList().isNotEmpty()) {
            val e = RuntimeException("AtAGlanceHsi not found, hsiList: ${getItemList()}")
            AppUtils.logError(e)
        }
    }

    // Adds the entry, replaces it when present and kept, or removes it when present and not kept.
    private fun setHsi(hsi: StatefulItem?, present: Boolean) {
        // Anything other than a HomeHsi, null included, throws, because the comparator casts both
        // sides to HomeHsi.
        if (hsi !is HomeHsi) {
            throw RuntimeException()
        }
        val bound = isChecked()
        val index = searchHsi(hsi, getItemList())
        // A negative search result means no entry with that type and position exists, so the entry
        // is inserted even when present is false.
        if (index < 0) {
            val insertAt = LauncherUtil.insertionIndex(index)
            getItemList().add(insertAt, hsi)
            if (bound) {
                adapter.notifyItemInserted(insertAt)
            }
        } else if (present) {
            getItemList()[index] = hsi
            if (bound) {
                adapter.notifyItemChanged(index)
            }
        } else {
            getItemList().removeAt(index)
            if (bound) {
                adapter.notifyItemRemoved(index)
            }
        }
    }

    override fun onHide() {
        super.onHide()
        getLauncher().searchBar.setActive(false)
    }

    /**
     * Syncs the widget entry with the layout's current widget, removing it when there is none.
     */
    fun updateWidgetHsi() {
        setWidget(getLauncher().homeData.layout.widget)
    }

    /**
     * Only the most-used explanation is accepted; require throws IllegalArgumentException for
     * other types. Clicking the card turns the tutorial off for good through the preference.
     */
    override fun createDialog(type: TutorialType, params: DialogChoiceItem.ItemBuilder): TutorialHsi {
        require(type == TutorialType.MOST_USED_EXPLANATION)
        return TutorialHsi(
            params,
            R.string.tutorial_recently_used,
            extras = R.drawable.ic_clock_24dp,
            alignment = Alignment.MOST_USED_INFO,
            clickListener = { _, _ -> setShowMostUsedTutorial(false) }
        )
    }

    /**
     * Any changed items trigger a full adapter refresh while bound. Updated items are passed to
     * every provider first, then their entries and the dock's entries are refreshed.
     */
    override fun onItemsChanged(added: List<AppInfo>, changed: List<AppInfo>, updated: List<AppInfo>) {
        if (!initialized) {
            return
        }
        if (isChecked() && changed.isNotEmpty()) {
            getStore().notifyAdapterChanged()
        }
        if (updated.isNotEmpty()) {
            for (provider in hsiProviders) {
                provider.onItemsUpdated(updated)
            }
            val items = PackageEntryList<AppInfo>()
            items.addAll(updated)
            items.addAll(getLauncher().homeData.dockList.items)
            updateItems(items)
        }
    }

    /**
     * The set holds the list's current items plus the inserted one; LinkedHashSet drops duplicates
     * and keeps their order.
     */
    override fun onItemInserted(index: Int, item: AppInfo) {
        super.onItemInserted(index, item)
        val items = LinkedHashSet<AppInfo>()
        items.addAll(getLauncher().homeData.lists[index].items)
        items.add(item)
        onListContentChanged(index, items)
    }

    /**
     * Each new media selection goes straight to updateMediaPlayer.
     */
    override fun onSelectionChanged(session: ActiveMediaTracker.Selection?) {
        updateMediaPlayer(session)
    }

    /**
     * With FabFeature enabled, the long press opens the FAB menu; otherwise FabFallback handles
     * it.
     */
    override fun onFabLongClick(view: View) {
        if (FabFeature.isEnabled()) {
            ItemHolder.open(getLauncher(), view, FabMenuContent(getLauncher()))
        } else {
            FabFallback.onLongPress(getContext())
        }
    }

    override fun onRefresh() {
        refreshClockHsi()
    }

    /**
     * With the feature enabled and no tap action set, the click does nothing.
     */
    override fun onFabClick(view: View) {
        if (FabFeature.isEnabled()) {
            val tapAction = fabTapAction
            if (tapAction != null) {
                tapAction.open(getLauncher(), view)
            }
        } else {
            FabFallback.onTap(getContext())
        }
    }

    /**
     * When swapped, the clock part is off and the row count is -2; otherwise it spans
     * grid.clockRows. The new entry is added or replaces the slot found by the comparator.
     */
    fun updateClockHsi() {
        val rows = if (swapClockWithWidget) -2 else getLauncher().grid.clockRows
        val newClockHsi = ClockHsi(getLauncher(), showClock && !swapClockWithWidget, showCalendar, swapClockWithWidget, rows)
        setHsi(newClockHsi, true)
        clockHsi = newClockHsi
    }

    /**
     * Removes the first TutorialHsi whose type matches the dismissed request, then re-checks the
     * most-used tutorial through updateHsi.
     */
    override fun onTutorialDismissed(request: TutorialRequest) {
        val type = request.type()
        val hsi = getItemList().firstOrNull { it is TutorialHsi && it.tutorialType() == type }
        if (hsi != null) {
            updateHsi(hsi, false)
        }
    }

    override fun isHomeScreen(): Boolean {
        return true
    }

    /** Home's scrollbar shows the letters of all apps; a letter opens the drawer at it. */
    override fun isHeader() = true

    override fun onShow() {
        super.onShow()
        // Home hears no feed changes while another screen is in front (favourites added from the
        // drawer), so the favourites are read again as it comes back, and the most used are filled
        // again from the launches.
        if (initialized) appHsi.reloadHsis()
        getLauncher().actionMenu.fillMostUsed()
        getLauncher().searchBar.setActive(true)
        getLauncher().searchBar.reset()
    }

    /**
     * The card comes from the request's own provider and is inserted or replaces an entry already
     * in its slot.
     */
    override fun onTutorialRequested(request: TutorialRequest) {
        val params = DialogChoiceItem.ItemBuilder(getLauncher(), request)
        updateHsi(request.provider().createDialog(request.type(), params), true)
    }

    override fun isClosable(): Boolean {
        return false
    }

    /**
     * Any entry change may make the most-used tutorial due, so it is requested again afterwards.
     */
    fun updateHsi(hsi: StatefulItem, present: Boolean) {
        setHsi(hsi, present)
        requestMostUsedTutorial()
    }

    /**
     * Undoes each registration made in init; onboarding's listener is cleared by setting it to
     * null.
     */
    override fun onDestroy() {
        super.onDestroy()
        getLauncher().homeData.layout.removeListener(this)
        getLauncher().eventDispatcher.removeListener(this)
        prefs.unregisterOnSharedPreferenceChangeListener(this)
        getLauncher().launcherModel.removeListener(this)
        getLauncher().onboarding.setListener(null)
        notificationHost.removeListener(this)
    }

    /**
     * Old and new items are merged so that removed items lose their entries and added ones gain
     * them.
     */
    override fun onItemsChanged(
        index: Int,
        oldItems: List<AppInfo>,
        newItems: List<AppInfo>,
        added: Collection<AppInfo>,
        removed: Collection<AppInfo>
    ) {
        super.onItemsChanged(index, oldItems, newItems, added, removed)
        val items = LinkedHashSet<AppInfo>()
        items.addAll(oldItems)
        items.addAll(newItems)
        onListContentChanged(index, items)
    }

    /**
     * Resets the search bar and returns true, which keeps back presses from leaving home.
     */
    override fun onBackPressed(): Boolean {
        getLauncher().searchBar.reset()
        return true
    }

    /**
     * Ticks refresh the clock row only while this screen is the current one.
     */
    override fun onTick(time: Long) {
        if (getStore().isCurrentScreen(this)) {
            refreshClockHsi()
        }
    }

    /**
     * True only while the flag is set, the dock has items and the list holds an entry of type
     * MOST_USED.
     */
    override fun isFeaturePending(type: TutorialType): Boolean {
        require(type == TutorialType.MOST_USED_EXPLANATION)
        if (showMostUsedTutorial && !getLauncher().homeData.dockList.items.isEmpty()) {
            if (getItemList().any { (it as HomeHsi).hsiType == Alignment.MOST_USED }) {
                return true
            }
        }
        return false
    }

    /**
     * Refreshes each item's entry one by one, then requests the most-used tutorial.
     */
    fun updateItems(items: Collection<AppInfo>) {
        refreshItems(items)
        requestMostUsedTutorial()
    }

    /** The providers' name: rebuilds the rows of these items after a provider's items changed. */
    fun addHsisAndRefresh(items: Collection<AppInfo>) = updateItems(items)

    /**
     * Entries not in the list are ignored. A partial change passes payload 2 to the adapter, while
     * a full change sends no payload; neither call checks isChecked().
     */
    fun notifyMediaPlayerChanged(hsi: MediaPlayerHsi, partial: Boolean) {
        val index = searchHsi(hsi, getItemList())
        if (index < 0) {
            return
        }
        if (partial) {
            adapter.notifyItemChanged(index, 2)
        } else {
            adapter.notifyItemChanged(index)
        }
    }

    /**
     * Routes each changed key to the state that depends on it; keys not listed here are ignored.
     */
    override fun onSharedPreferenceChanged(preferences: SharedPreferences, key: String) {
        when (key) {
            "dralalio.launcher.key.GOOGLE_BUTTON", "dralalio.launcher.key.FAB_ICON_TYPE" -> {
                fab = createFab()
                getLauncher().fabView.update(this)
            }
            "dralalio.launcher.key.SWAP_CLOCK_WITH_WIDGET" -> onReplaceClockWithWidgetUpdated()
            "dralalio.launcher.key.FAB_TAP_ACTION" -> {
                // The icon depends on the tap action, so the FAB is rebuilt after the action is
                // reloaded.
                fabTapAction = findItem(key)
                fab = createFab()
                getLauncher().fabView.update(this)
            }
            "dralalio.launcher.key.SHOW_CALENDAR" -> reloadClockSettings()
            "dralalio.launcher.key.SHOW_CLOCK" -> reloadClockSettings()
            "dralalio.launcher.key.SHOW_MEDIA_PLAYER" -> {
                showMediaPlayer = preferences.getBoolean("dralalio.launcher.key.SHOW_MEDIA_PLAYER", true)
                refreshMediaPlayer()
            }
            "dralalio.launcher.key.FAB_SWIPE_ACTION" -> fabSwipeAction = findItem(key)
            "dralalio.launcher.key.SHOW_MOST_USED_APPS" -> getLauncher().actionMenu.fillMostUsed()
        }
    }

    /**
     * Always reloads the flag; with applyToExisting, every current entry is relabelled and the
     * adapter is refreshed if bound.
     */
    fun setHideDesktopLabels(applyToExisting: Boolean) {
        hideDesktopLabels = prefs.getBoolean("dralalio.launcher.key.HIDE_DESKTOP_LABELS", false)
        if (applyToExisting) {
            for (hsi in getItemList()) {
                hsi.setLabelHidden(hideDesktopLabels)
            }
            if (isChecked()) {
                getStore().notifyAdapterChanged()
            }
        }
    }

    override fun onReplaced(slot: Int, oldItem: AppInfo?, newItem: AppInfo?) {
        // Slot 5 holds the home screen widget.
        if (slot == 5) {
            setWidget(newItem)
        }
    }

    /**
     * Notifies the store for the widget entry's row; it does nothing when there is no widget entry
     * or it is not in the list.
     */
    fun refreshWidgetHsi() {
        if (widgetHsi != null) {
            val size = getItemList().size
            for (i in 0 until size) {
                if (getItemList()[i] == widgetHsi) {
                    getStore().notifyItemChanged(i)
                    return
                }
            }
        }
    }

    /**
     * A new grid can change clock rows, so the clock and widget entries are rebuilt.
     */
    override fun onLayoutChanged(grid: GridConfig) {
        super.onLayoutChanged(grid)
        updateClockHsi()
        updateWidgetHsi()
    }

    /**
     * The removed item is added back to the set so that refreshItem finds its entry and drops it.
     */
    override fun onItemRemoved(index: Int, item: AppInfo) {
        super.onItemRemoved(index, item)
        val items = LinkedHashSet<AppInfo>()
        items.addAll(getLauncher().homeData.lists[index].items)
        items.add(item)
        onListContentChanged(index, items)
    }

    /**
     * Always returns true, even when no swipe action is set and nothing opens.
     */
    override fun onFabSwipe(view: View): Boolean {
        if (FabFeature.isEnabled()) {
            val swipeAction = fabSwipeAction
            if (swipeAction != null) {
                swipeAction.open(getLauncher(), view)
            }
        } else {
            FabFallback.onSwipe(getContext())
        }
        return true
    }

    // Orders entries by type first, then by position within the type.
    class HsiComparator : Comparator<StatefulItem> {
        override fun compare(lhs: StatefulItem, rhs: StatefulItem): Int {
            val left = lhs as HomeHsi
            val right = rhs as HomeHsi
            // For example, type ordinals 1 and 3 give -2, so the left entry comes first; with
            // equal types, positions 5 and 2 give 3.
            val typeOrder = left.hsiType.ordinal - right.hsiType.ordinal
            return if (typeOrder == 0) left.getHsiPosition() - right.getHsiPosition() else typeOrder
        }
    }
}

/** Home's search bar: its state is the root's [common.SettingsController.searchState]. */
private val LauncherRoot.searchBar: common.SettingsController
    get() = settings

/** Whether home's list shows the media player row (see SettingsController.mediaPlayerShown). */
private val LauncherRoot.mediaPlayerBar: common.SettingsController
    get() = settings

/**
 * Stores the flag in the controller's mediaPlayerShown value.
 */
private fun common.SettingsController.setShown(shown: Boolean) {
    mediaPlayerShown.value = shown
}
