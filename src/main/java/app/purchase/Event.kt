package app.purchase

/**
 * One row of the Oc table: an item opened at [date] (ms, the key). [itemInfoId] is null when both
 * item columns are NULL.
 */
class Event(
    val date: Long,
    val itemInfoId: ItemInfoId?,
    val flags: Long,
)
