package app.purchase

import android.view.View
import dralalio.launcher.core.LauncherRoot

/**
 * A list screen shown in the home list. launchUpdate loads its rows: a plain screen fills them in
 * loadItems at once and returns true; a screen that loads asynchronously returns false and
 * refreshes its list itself once done (AsyncUpdateScreen).
 */
abstract class ScreenBase(
    launcher: LauncherRoot,
    source: ItemSource,
    allowedIds: Array<Int>,
    entry: AppEntry?
) : AppEntry(launcher, source, allowedIds, entry) {

    protected val homeScreen: HomeScreenController
        get() = getStore()

    /**
     * True while this screen is the current screen of the home list.
     */
    val isSelectable: Boolean
        get() = isChecked()

    /**
     * The search button of this screen's toolbar, if any; it is what the screen's [toolbarAction]
     * shows unless one was set.
     */
    open fun getSearchButton(): ActionItem? = null

    override var toolbarAction: ActionItem? = null
        get() = field ?: getSearchButton()?.also { field = it }

    open fun launchUpdate(): Boolean {
        return loadItems()
    }

    /**
     * Fills the rows (setItems, scrollTargets); true when they are ready to be shown.
     */
    open fun loadItems(): Boolean {
        return false
    }

    /**
     * Pushes the current rows to the home list while this screen is shown.
     */
    protected fun refreshList() {
        if (isSelectable) getStore().updateItems(getItemList(), true)
    }

    open fun createHeader(): SummaryInfo? {
        return null
    }

    open fun getHiddenAppsItem(): ActionItem? {
        return null
    }

    open fun onResume() {
    }

    open fun onViewClick(view: View?) {
    }

    open fun onOpenSettings(): Boolean {
        return false
    }
}
