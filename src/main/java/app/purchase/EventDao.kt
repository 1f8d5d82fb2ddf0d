package app.purchase

/**
 * Usage events (table Oc). Dates are epoch milliseconds; ranges include both ends.
 */
interface EventDao {
    fun getTopItems(dateFrom: Long, dateTo: Long): Array<EventCount>

    /**
     * The listed items are gone: their events are kept for the counts but point at item id 0.
     */
    fun replaceAll(ids: List<ItemInfoId>) {
        for (id in ids) {
            clearItem(id.id, id.type)
        }
    }

    fun clearItem(id: Int, type: Int)

    fun countBetween(dateFrom: Long, dateTo: Long): Int

    fun insert(event: Event)

    fun deleteAll()

    fun getMinDate(): Long

    fun getEarliestBetween(dateFrom: Long, dateTo: Long): Event?

    fun getLatestBetween(dateFrom: Long, dateTo: Long): Event?

    fun getBetween(dateFrom: Long, dateTo: Long): Array<Event>

    /** Detaches the usage events of removed items from them (see replaceAll). */
    fun deleteAll(ids: List<ItemInfoId>) = replaceAll(ids)

    fun updateAll(ids: List<ItemInfoId>) = replaceAll(ids)

    fun updateItemType(id: Int, type: Int) = clearItem(id, type)

    fun update(id: Int, type: Int) = clearItem(id, type)
}
