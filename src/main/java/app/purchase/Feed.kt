package app.purchase

/**
 * One row of the Feed table: the item at [itemIndex] of feed ([id], [type]).
 */
data class Feed(
    val id: Int,
    val type: Int,
    val itemInfoId: ItemInfoId?,
    val itemIndex: Int,
)
