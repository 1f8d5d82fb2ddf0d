package app.purchase

/**
 * Values to write back to stored rows, each addressed by the packed id of its item.
 */
object AppDatabaseUpdates {
    /**
     * The stored item and the value (a rank or usage) to write for it.
     */
    class ShortcutRelation(val item: PackedInfo, val value: Int) {
        fun getPackedInfo(): PackedInfo = item

        fun getRank(): Int = value
    }

    /**
     * An item's id and type packed together.
     */
    class PackedInfo(private val itemInfo: ItemInfoId) {
        fun pack(): ItemInfoId = itemInfo

        fun getItemInfo(): ItemInfoId = itemInfo
    }
}
