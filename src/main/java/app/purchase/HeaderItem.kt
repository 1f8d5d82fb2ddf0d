/*
 * A fixed-height header tile: it resizes its view to a target height when shown, ignores
 * selection, has no scrollbar section, and matches another header only when the superclass fields
 * and the height both agree.
 */
package app.purchase

import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.scrollbar.ScrollSection
import dralalio.launcher.util.ViewUtil
import java.util.Objects

open class HeaderItem(
        root: LauncherRoot,
        type: Int,
        timestamp: Long,
        private val targetHeight: Int
) : StatefulItem(root, type, timestamp), SortableHsi {

    override fun onShow(vh: TileAdapter.TileViewHolder) {
        // Resizes only on a mismatch, so a recycled view that already fits is left alone.
        if (vh.itemView.height != targetHeight) {
            ViewUtil.setViewHeight(vh.itemView, targetHeight)
        }
    }

    override fun getAlignment(): Alignment {
        return alignment
    }

    /**
     * Uses type 1 and the current time as the timestamp.
     */
    constructor(root: LauncherRoot, targetHeight: Int) : this(
            root,
            1,
            ItemUtils.StyleFactoryHelper.now(),
            targetHeight
    )

    override fun setSelected(selected: Boolean) = Unit

    /**
     * Same state exactly when equals holds.
     */
    override fun isSameState(other: StatefulItem): Boolean {
        return equals(other)
    }

    override fun getPosition2(): Int {
        return position2
    }

    override fun equals(obj: Any?): Boolean {
        if (this === obj)
            return true
        if (obj !is HeaderItem)
            return false
        return if (!super.equals(obj))
            false
        else targetHeight == obj.targetHeight
    }

    override fun isEnabled(): Boolean {
        return super<StatefulItem>.isEnabled()
    }

    override fun hashCode(): Int {
        // Hashes only the height; equal headers share a height, so their hashes agree.
        return Objects.hash(targetHeight)
    }

    override fun defaultScrollbar(): ScrollSection {
        return ScrollSection.noSection
    }

    override fun toString(): String {
        return "HQbuyBSzdNwcUg"
    }

    private val alignment = Alignment.PADDING_TOP
    private val position2 = 0
}
