/*
 * The placeholder section with a fixed id and title. Every instance equals every other and hashes
 * from the same fixed id.
 */
package dralalio.launcher.scrollbar

class NoneScrollItem() : ScrollSection(SectionType.NONE) {

    override val id: Long
        get() = 0X0000_0006_0000_0000L

    override val title: CharSequence
        get() = "NONE"

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other is NoneScrollItem) return true
        return false
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }
}
