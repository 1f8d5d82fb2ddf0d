/*
 * Shows a drawer list of every app from the launcher model, minus blacklisted ones, behind a
 * header row and followed by shortcut entries. Construction starts a first load and registers this
 * screen with the navigator and the launcher model. Entitlement changes and package changes while
 * selectable start the load again. The load builds rows off the main thread, then publishes the
 * items and the scrollbar section targets together. Layout changes replace only the header row, in
 * place.
 */
package app.purchase

import android.content.SharedPreferences
import android.view.View
import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.scrollbar.ScrollbarModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.atomic.AtomicReference

class AllAppsScreen(launcher: LauncherRoot, homeScreen: HomeScreen) : AsyncUpdateScreen(launcher, ItemSource.ALL, arrayOf(9), homeScreen), PurchaseModel.PurchaseListener, PackageChangeListener {
    private var toolbar: Boolean = launcher.preferences.getBoolean("KEY_TOOLBAR", false)
    /**
     * The background build reads the header on Dispatchers.Default while onLayoutChanged may swap
     * it, so the atomic reference hands the build one whole item.
     */
    private val listRef = AtomicReference<StatefulItem>(HeaderItem(launcher, launcher.layoutMetrics.getTopPadding()))
    /**
     * The search action exists only while the toolbar preference is off; otherwise it is null.
     */
    override var toolbarAction = if (!toolbar) ActionItem(
        getContext(),
        dralalio.launcher.R.drawable.ic_search_24dp
    ) else null

    private val isPrimary: Boolean = true

    init {
        launchUpdate()
        launcher.navigator.addListener(this)
        launcher.launcherModel.addListener(this)
    }

    /** Apps were installed, changed or removed: the rows load again while the drawer is shown. */
    override fun onItemsChanged(added: List<AppInfo>, removed: List<AppInfo>, updated: List<AppInfo>) {
        if (isSelectable) launchUpdate()
    }

    fun toggleToolbar() {
        toolbar = !toolbar
        // Same rule as the field initializer, so the action always follows the flag just flipped.
        toolbarAction = if (!toolbar) ActionItem(
            getContext(),
            dralalio.launcher.R.drawable.ic_search_24dp
        ) else null
        val editor: SharedPreferences.Editor = getLauncher().preferences.edit()
        editor.putBoolean("KEY_TOOLBAR", toolbar)
        // apply() writes the preference asynchronously, so the call does not wait on disk.
        editor.apply()
        getLauncher().settings.update(this)
    }

    override fun onViewClick(view: View?) {
        super.onViewClick(view)
        getLauncher().homeScreen.refresh()
    }

    override fun isScrollbarEnabled(): Boolean {
        return isPrimary
    }

    override fun hasFooter(): Boolean {
        return false
    }

    /**
     * Example: three visible apps without Pro give six rows (header, three apps, shortcut 20,
     * shortcut 21); with Pro, five.
     */
    override suspend fun updateHsiListAndScrollbarAsync() {
        val scrollbar = withContext(Dispatchers.Default) {
            val list: List<AppInfo> = getLauncher().launcherModel.getAllItems()
                .filterNot(getLauncher().actionMenu.blacklist::containsItem)
            val model: ScrollbarModel = ScrollbarModel(getLauncher(), list.size)
            model.addSection(getLauncher().scrollbarHeaders.favoritesEntry)
            model.addItem(listRef.get())
            for (info in list) {
                var item: ItemWrapper = ItemWrapper(getLauncher(), 0, info)
                // Only shortcut entries pass through the notification decoration; plain apps keep
                // the bare wrapper.
                if (info is AppInfoShortcut) {
                    item = getLauncher().notificationHelper.decorate(getLauncher(), item)
                }
                model.addItem(item)
            }
            if (!getLauncher().navigator.snapshot.isPro) {
                val a = ShortcutItem(getLauncher(), 20)
                model.addItem(
                    ItemWrapper(
                        getLauncher(),
                        0,
                        a
                    )
                )
            }
            // Item 21 (settings) is always appended last; item 20 (the Pro screen) only while Pro is not bought.
            val a = ShortcutItem(getLauncher(), 21)
            model.addItem(
                ItemWrapper(
                    getLauncher(),
                    0,
                    a
                )
            )
            model
        }
        // Runs after withContext returns, back on the caller's context, so items and scroll
        // targets change together.
        setItems(scrollbar.items)
        scrollTargets = scrollbar.sectionEntries
        getLauncher().scrollbar.updateItems(scrollTargets)
    }

    public override fun onStateChanged(state: PurchaseModel.Entitlements) {
        launchUpdate()
    }

    protected override fun supportsSearch(): Boolean {
        return true
    }

    override fun onLayoutChanged(metrics: LauncherLayoutMetrics) {
        val item = HeaderItem(getLauncher(), metrics.getTopPadding())
        listRef.set(item)
        // The header item always sits at position 0 of the item list.
        if (!getItemList().isEmpty()) {
            // Overwrites the old header instead of reloading the whole list.
            getItemList().set(0, item)
            // Adapter notification is sent only when this screen is showing; otherwise the
            // replaced row is picked up when it is next shown.
            if (getStore().isCurrentScreen(this)) {
                getStore().notifyItemChanged(0)
            }
        }
    }

    override fun onLongClick(view: View?): Boolean {
        getLauncher().homeScreen.refresh()
        // Returning true marks the long press as handled.
        return true
    }
}
