/*
 * Builds a flat item list, inserting a header item wherever the scroll section changes and
 * recording where each section starts. Items must be added in display order through addItem.
 * addSection appends a header-only entry with index -1. sections exposes the entries only once
 * there are enough items and sections.
 */
package dralalio.launcher.scrollbar

import app.purchase.ErrorLogger
import app.purchase.SectionHeaderItem
import app.purchase.StatefulItem
import dralalio.launcher.core.LauncherRoot
import kotlin.math.max

class ScrollbarModel(private val launcher: LauncherRoot, val items: MutableList<StatefulItem>) {

	/**
	 * Capacity grows by at least 30 spare slots, so capacity 10 gives 40.
	 */
	constructor(launcher: LauncherRoot, capacity: Int) : this(launcher, ArrayList(capacity + max(30, capacity)))

	private var lastSection: ScrollSection? = null

	val sectionEntries: ArrayList<SectionEntry> = ArrayList(30)

	val sections: List<SectionEntry>
		get() = if (items.size < 6 || sectionEntries.size < 3) emptyList() else sectionEntries

	fun addSection(section: ScrollSection) {
		sectionEntries.add(SectionEntry(section, -1))
	}

	fun addItem(state: StatefulItem) {
		val section = state.defaultScrollbar()

		// Only add a new section if the state's scroll section is different to the last
		if ((lastSection == null || lastSection != section) && section !is NoneScrollItem) {
			lastSection = section

			// Index of the first item following this section's header.
			val sectionEntry = SectionEntry(section, items.size + 1)
			// Entries compare by section only, so a section that reappears later is logged and its
			// item is dropped.
			if (sectionEntries.contains(sectionEntry)) {
				ErrorLogger.logException(IllegalStateException("Section $section already added. hsi: $state, lastSection: $lastSection, lastHsi: ${items.last()}" +
						" SectionsSize: ${sectionEntries.size}, hsiListSize: ${items.size}"))
				return
			}
			sectionEntries.add(sectionEntry)
			items.add(SectionHeaderItem(launcher, section))
		}
		items.add(state)
	}

	class SectionEntry(val section: ScrollSection, val index: Int) {

		val isHeader get() = index == -1

		override fun equals(other: Any?): Boolean {
			return if (this === other) true
			else if (other !is SectionEntry) false
			else section == other.section
		}

		override fun hashCode(): Int {
			return section.hashCode()
		}

		override fun toString(): String {
			return "BAnuyQWOdvc7clsK(PgLp2BSyfQ=$section)"
		}

	}

	companion object
}
