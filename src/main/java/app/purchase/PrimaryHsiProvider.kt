package app.purchase

import dralalio.launcher.core.LauncherRoot

/** The favourites on home: the favourites feed (4), in its order, first of the providers. */
class PrimaryHsiProvider(launcher: LauncherRoot, source: HomeScreen) :
    FeedListProvider(launcher, source, 4, Alignment.NONE) {

    init {
        reload()
    }

    override fun feed(): FeedData = getLauncher().actionMenu.favorites
}
