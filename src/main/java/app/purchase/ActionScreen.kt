package app.purchase

import dralalio.launcher.core.LauncherRoot

/**
 * The floating button's action picker (HomeScreenController.handleActionKey): one item may be
 * chosen for the preference [actionKey] (FAB_TAP_ACTION or FAB_SWIPE_ACTION), and the current
 * [action] starts selected. The choice is saved as the item's packed id, which HomeScreen reads
 * back (findItem) when the preference changes.
 */
class ActionScreen(
    launcher: LauncherRoot,
    private val actionKey: String,
    action: AppInfo?,
) : SelectItemsBase(launcher, ActionType.ADD_ACTIONS, listOfNotNull(action), false, true) {

    override fun updateItems(list: List<AppInfo>) {
        val item = list.firstOrNull() ?: return
        getLauncher().prefs.edit().putInt(actionKey, item.id.packed).apply()
    }
}
