package app.purchase

import dralalio.launcher.core.LauncherRoot

/**
 * Picks the apps of a contextual profile: the apps of its feed ([components]) start selected, in
 * their order, and the choice replaces the feed's items, which saves them as the profile's.
 */
class ProfileEditor(
    launcher: LauncherRoot,
    val profile: ContextualProfile,
    private val components: FeedData,
) : SelectItemsBase(launcher, ActionType.ADD_TO_FAVORITES, components.items, true) {

    override fun updateItems(list: List<AppInfo>) {
        components.replaceItems(list)
    }
}
