package app.purchase

/**
 * A home-list row with a kind (getAlignment()) and a position within that kind: HomeScreen keeps
 * its rows sorted by kind first (the order of [Alignment]) and then by position
 * (HomeScreen.HsiComparator). [span] is the row's extra int; an AlignedItem shows it as the
 * badge icon next to its item.
 */
interface SortableHsi {
    fun getAlignment(): Alignment

    val span: Int
        get() = 0

    fun getPosition2(): Int = 0

    /** A colour index of the row; only the media player row states it (0) and nothing reads it. */
    val colorIndexValue: Int
        get() = 0
}

/** HomeScreen's name for a sortable home row. */
typealias HomeHsi = SortableHsi

/** The kind HomeScreen sorts by. */
val SortableHsi.hsiType: Alignment
    get() = getAlignment()

fun SortableHsi.getHsiPosition(): Int = getPosition2()
