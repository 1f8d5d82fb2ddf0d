package app.purchase

/** What a slot row shows. */
enum class ItemKind {
    ITEM_INFO
}

/**
 * A list row bound to a numbered slot: two rows are the same content when they show the same kind
 * in the same slot, whatever item fills it.
 */
interface SlotItem {
    fun getSlotIndex(): Int

    fun getKind(): ItemKind

    fun isSameContent(other: StatefulItem): Boolean

    fun isSameObject(other: StatefulItem): Boolean

    /** The nesting depth of the row (0 = top level). */
    fun getDepth(): Int
}
