package app.purchase

import app.LauncherModel
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.core.LauncherSnapshot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The root's default feeds (feed type 0), each under its feed id: favorites 4, most used 6, the
 * home widget 5 (one item), media 1, imported 2, blacklist 9 and the most-used blacklist 7.
 * Their items come from the feed rows the boot read ([LauncherSnapshot.tiles]); [sections] are
 * told of every change the feeds make.
 */
class FeedManager(
    private val launcher: LauncherContext,
    private val model: LauncherModel,
    snapshot: LauncherSnapshot,
) {
    /** The listeners the default feeds tell about their changes. */
    val sections = ArrayList<FeedListener>()

    /**
     * The default feeds, filled as each registers; declared above the feeds, which register
     * while they are built.
     */
    private val feeds = ArrayList<FeedData>()

    val favorites = FeedData(this, launcher, 4, 0)
    val mostUsed = FeedData(this, launcher, 6, 0)
    val homeWidget = SingletonFeed(this, launcher, 5, 0)
    val media = FeedData(this, launcher, 1, 0)
    val imported = FeedData(this, launcher, 2, 0)
    val blacklist = FeedData(this, launcher, 9, 0)
    val mostUsedBlacklist = FeedData(this, launcher, 7, 0)

    /**
     * Each feed gets its stored items in stored order, set without events or saving; rows whose
     * item no longer exists are dropped.
     */
    init {
        val rows = snapshot.tiles.groupBy { it.id }
        for (feed in feeds) {
            feed.assignItemsSilently(model.toItems(itemIds(rows[feed.getSpanCount()])))
        }
        homeWidget.current = model.toItems(itemIds(rows[homeWidget.getSpanCount()])).firstOrNull()
    }

    private fun itemIds(rows: List<Feed>?): List<ItemInfoId> =
        rows.orEmpty().sortedBy { it.itemIndex }.mapNotNull { it.itemInfoId }

    /** [listener] is told of the default feeds' changes from now on. */
    fun register(listener: FeedListener) {
        sections.add(listener)
    }

    /** Rebinds the home list's rows, so a changed sort setting (smart sort) shows at once. */
    fun requestRebind() {
        (launcher as? LauncherRoot)?.homeScreen?.refresh()
    }

    /**
     * While "Show most used apps" is on, the most-used feed holds the five apps launched most in the
     * last 14 days (EventDao.getTopItems), leaving out favourites, hidden apps and the most-used
     * blacklist; while it is off, none.
     */
    fun fillMostUsed() = launcher.launch {
        val shown = launcher.preferences.getBoolean("dralalio.launcher.key.SHOW_MOST_USED_APPS", true)
        val top = if (!shown) emptyList() else withContext(Dispatchers.IO) {
            val now = System.currentTimeMillis()
            launcher.database.eventDao().getTopItems(now - 14 * 24 * 3600_000L, now).mapNotNull { launches ->
                launches.event?.itemInfoId?.takeIf { launches.count > 0 }?.let(model::createItemLocked)
            }
        }
        val items = top.filter {
            it.isInteractive() && it !in favorites && it !in blacklist && it !in mostUsedBlacklist
        }.take(5)
        if (items != mostUsed.items) mostUsed.replaceItems(items)
    }

    /** The launcher these feeds belong to. */
    fun getOwner(): LauncherContext = launcher

    /** Called by every FeedData of type 0 while it is built. */
    fun registerSection(feed: FeedData) {
        feeds.add(feed)
    }
}
