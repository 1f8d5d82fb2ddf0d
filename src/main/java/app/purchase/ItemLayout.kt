package app.purchase

/**
 * Keys of AlignedItem rows. A row's key is stable for its item, so rebuilt rows of the same item
 * equal the old ones (StatefulItem equality is the key); a row with an alignment gets another
 * key than the plain row of the same item.
 */
object ItemLayout {
    private const val ALIGNED = 1L shl 32

    fun withoutAlignment(info: AppInfo): Long = info.id.packed.toLong()

    fun withAlignment(info: AppInfo): Long = withoutAlignment(info) or ALIGNED

    /** The key of a plain row of [info]. */
    fun idOf(info: AppInfo): Long = withoutAlignment(info)
}
