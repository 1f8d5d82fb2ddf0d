package app.purchase

import dralalio.launcher.core.LauncherRoot

/** The "most used" rows on home: the most-used feed (6), in its order. */
class RecentHsiProvider(launcher: LauncherRoot, source: HomeScreen) :
    FeedListProvider(launcher, source, 6, Alignment.MOST_USED) {

    init {
        reload()
    }

    override fun feed(): FeedData = getLauncher().actionMenu.mostUsed
}
