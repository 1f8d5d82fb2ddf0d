package app.purchase

/**
 * Feeds (table Feed: the ordered items of each feed, keyed by id and type) and the contextual
 * profiles (table ContextualProfile) whose ids name profile feeds.
 */
abstract class FeedDao {
    abstract fun deleteItemsByIdsAndType(itemIds: List<Int>, type: Int)

    abstract fun deleteItemsByIdAndType(itemId: Int, type: Int)

    /**
     * The feed then holds this one item.
     */
    open fun updateItem(feedId: Int, type: Int, item: AppInfo) {
        updateItems(feedId, type, listOf(item))
    }

    abstract fun getItemsByIdAndType(id: Int, type: Int): List<ItemInfoId>

    abstract fun insertFeed(feed: Feed)

    abstract fun getActiveProfiles(): List<ContextualProfile>

    abstract fun insertProfile(profile: ContextualProfile): Long

    abstract fun getFeedByType(type: Int): Array<Feed>

    abstract fun getAllProfiles(): List<ContextualProfile>

    abstract fun deleteProfileByUuid(uuid: String)

    abstract fun deleteAllFeeds()

    abstract fun insertFeeds(feeds: List<Feed>)

    /**
     * Replaces the feed's rows with the given items, in list order.
     */
    open fun updateItems(feedId: Int, type: Int, items: List<AppInfo>) {
        deleteItemsByIdAndType(feedId, type)
        insertFeeds(items.mapIndexed { index, item -> Feed(feedId, type, item.id, index) })
    }

    abstract fun getProfileByUuid(uuid: String): ContextualProfile?

    /**
     * Deletes the feeds of this type that belong to the given items (keyed by their packed ids),
     * after the items were removed.
     */
    open fun notifyChanged(keys: List<Int>, type: Int) {
        deleteItemsByIdsAndType(keys, type)
    }

    open fun setValue(ids: List<Int>, type: Int) = notifyChanged(ids, type)

    /** Deletes the feed of this type that belongs to one item. */
    open fun logChange(id: Int, type: Int) = deleteItemsByIdAndType(id, type)
}
