package app.purchase

import dralalio.launcher.core.LauncherRoot

/**
 * Edits the favourites (the details card's "Edit favorites"): the favourites feed's apps start selected, in their order,
 * and may be dragged into another order; the choice replaces the feed's items.
 */
class FavoritesScreen(launcher: LauncherRoot) :
    SelectItemsBase(launcher, ActionType.ADD_TO_FAVORITES, launcher.actionMenu.favorites.items, true) {

    override fun updateItems(list: List<AppInfo>) {
        getLauncher().actionMenu.favorites.replaceItems(list)
    }
}
