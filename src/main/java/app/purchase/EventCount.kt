package app.purchase

/**
 * One group of EventDao.getTopItems: an event of the group and how many events share its item.
 */
class EventCount(
    val event: Event?,
    val count: Int,
)
