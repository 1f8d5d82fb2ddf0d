package app.purchase

import dralalio.launcher.core.LauncherRoot

/**
 * Picks the music apps (FeaturesScreen's "edit media" entry): the media feed's apps start selected,
 * in their order, and the choice replaces the feed's items.
 */
class MusicAppsScreen(launcher: LauncherRoot) :
    SelectItemsBase(launcher, ActionType.ADD_TO_FAVORITES, launcher.actionMenu.media.items, true) {

    override fun updateItems(list: List<AppInfo>) {
        getLauncher().actionMenu.media.replaceItems(list)
    }
}
