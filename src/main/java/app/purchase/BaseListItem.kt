package app.purchase

import android.view.View
import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.scrollbar.ScrollSection

/**
 * A list row showing one item (info, also read as item). viewType is the row's layout kind
 * (TileAdapter.create), kept as the StatefulItem position; the scrollbar section defaults to the
 * item's sort key.
 */
open class BaseListItem(
    launcher: LauncherRoot,
    viewType: Int,
    val info: AppInfo,
    key: Long = StyleFactoryHelper.nextKey(),
    private val section: ScrollSection = info.sortKey
) : StatefulItem(launcher, viewType, key) {

    val item: AppInfo
        get() = info

    val root: LauncherRoot
        get() = launcher

    fun key(): Long = getKey()

    /** How many rows are grouped under this one (a notification group's members). */
    open var childCount: Int = 0

    override fun defaultScrollbar(): ScrollSection = section

    /**
     * Rows are the same item when they show the same item under the same key.
     */
    open fun isSameItem(other: StatefulItem): Boolean {
        return other is BaseListItem && hasSameKey(other) && other.info == info
    }

    override fun onShow(holder: TileAdapter.TileViewHolder) {
        onBindItem(holder)
    }

    /**
     * Puts the item's label and icon (loaded when needed) into icon rows; subclasses bind their
     * own views on top.
     */
    open fun onBindItem(holder: TileAdapter.TileViewHolder) {
        if (holder is IconTileViewHolder) {
            (holder.labelView as android.widget.TextView?)?.text = info.getTitle()
            (holder.labelView as View?)?.visibility = if (hidesLabel) View.GONE else View.VISIBLE
            info.setImageAsync(holder)
        }
    }

    /** A long press on the row opens its item's popup (its shortcuts, notifications and edit button). */
    override fun onLongClick(holder: TileAdapter.TileViewHolder, view: View): Boolean {
        launcher.shortcuts2.openFromView(info, view)
        return true
    }

    /** A click on the row (TileAdapter's click listener): the row's own click handling, else its tap. */
    override fun onBind(holder: TileAdapter.TileViewHolder, source: View) {
        if (!onClick(holder, source)) onTap(holder, source)
    }

    /**
     * A tap on the row; rows with their own buttons handle them here. A plain row opens its item.
     */
    open fun onTap(holder: TileAdapter.TileViewHolder, view: View) {
        info.open(launcher, view, this)
    }
}
