package app.purchase

import dralalio.launcher.core.LauncherRoot

/**
 * HomeScreen's names for the root's default feeds (FeedManager, the root's actionMenu): the home
 * widget slot is its layout, the most-used feed its dock list, and lists[id] the feed with that id.
 */
val LauncherRoot.homeData: FeedManager
    get() = actionMenu

val FeedManager.layout: SingletonFeed
    get() = homeWidget

val FeedManager.dockList: FeedData
    get() = mostUsed

val FeedManager.lists: FeedLists
    get() = FeedLists(this)

/** The default feeds by id (favourites 4, most used 6, media 1, imported 2, blacklist 9, 7). */
class FeedLists(private val feeds: FeedManager) {
    operator fun get(id: Int): FeedData = when (id) {
        4 -> feeds.favorites
        6 -> feeds.mostUsed
        1 -> feeds.media
        2 -> feeds.imported
        9 -> feeds.blacklist
        7 -> feeds.mostUsedBlacklist
        else -> throw IllegalArgumentException("No feed $id")
    }
}

/** The item in the home widget slot. */
val SingletonFeed.widget: AppInfo?
    get() = current

val FeedData.items: List<AppInfo>
    get() = getItemsOrEmpty()
