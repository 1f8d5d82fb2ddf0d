package dralalio.launcher.scrollbar

abstract class ScrollSection internal constructor(val sectionType: SectionType) : Comparable<ScrollSection> {

	abstract val id: Long

	abstract val title: CharSequence

	override fun compareTo(other: ScrollSection): Int {
		// Sections of the same type compare as equal, whatever their id or title.
		return sectionType.ordinal - other.sectionType.ordinal
	}

	override fun toString() = title.toString()

	companion object {

		val noSection: NoneScrollItem = NoneScrollItem()
	}
}
