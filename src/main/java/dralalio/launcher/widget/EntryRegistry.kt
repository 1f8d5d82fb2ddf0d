package dralalio.launcher.widget

interface EntryRegistry {

    /**
     * A null result lets callers tell an unknown id apart from a valid index.
     */
    fun findIndexById(id: Long): Int?

    fun selectIndex(index: Int)

    fun getRangesFor(pkg: String, cls: Long): IntArray

    fun swapEntries(first: Int, second: Int)

    fun moveRange(start: Int, len: Int, offset: Int)

    fun addEntry(entry: WidgetRecord)

    fun removeEntry(entry: WidgetRecord)

    fun getEntries(): Array<WidgetRecord>

    fun flush()

    fun resize(index: Int, size: Int)

    /** The ids of the widgets of a package in one user (serial number). */
    fun getIdsByKey(pkg: String, user: Long): IntArray = getRangesFor(pkg, user)
}
