/*
 * Wraps a parent list item as an expandable row tied to a NotificationItem controller, passing the
 * parent's position (only when it is a SortableHsi, else 0), info, scrollbar and child count into
 * the AlignedItem base. A tap on the expand button toggles expansion through launcher.shortcuts2,
 * and any other tap goes to the controller. Binding is split between the base class and the
 * controller. For payload 16, a change goes to the controller's listener first and falls back to
 * an adapter row refresh.
 */
package dralalio.launcher.notification

import android.view.View
import dralalio.launcher.R
import dralalio.launcher.core.LauncherRoot
import app.purchase.AlignedItem
import app.purchase.Alignment
import app.purchase.BaseListItem
import app.purchase.SortableHsi
import common.ExpandableViewHolder
import app.purchase.TileAdapter.ExpandableTileViewHolder
import app.purchase.TileAdapter.TileViewHolder

class ExpandableNotificationItem @JvmOverloads constructor(
    ln: LauncherRoot,
    val parentItem: BaseListItem,
    val controller: NotificationItem,
    alignment: Alignment = Alignment.NONE,
    span: Int = 0
) : AlignedItem(
    ln,
    (parentItem as? SortableHsi)?.getPosition2() ?: 0,
    alignment,
    span,
    parentItem.info,
    parentItem.defaultScrollbar(),
    4
) {

    // Own copy of the parent's child count; writes go to both.
    override var childCount: Int = parentItem.childCount
        set(value) {
            // The parent is written first, so both counts match after every write; a change made
            // directly on the parent is not seen here.
            parentItem.childCount = value
            field = value
        }

    init {
        // Nesting one of these inside another fails at construction; otherwise bit 1 is OR-ed in
        // and other bits are kept, so a type of 4 becomes 5.
        if (parentItem is ExpandableNotificationItem) {
            throw RuntimeException()
        } else {
            setType(getType() or 1)
        }
    }

    /**
     * The AlignedItem becomes the parent, and its alignment and span are copied.
     */
    constructor(ln: LauncherRoot, l: AlignedItem, controller: NotificationItem) : this(
        ln,
        l,
        controller,
        l.getAlignment(),
        l.span
    )

    override fun onBind(holder: TileViewHolder, view: View) {
        when (view.id) {
            R.id.expand_button -> {
                // A holder that is not an ExpandableViewHolder throws ClassCastException here.
                launcher.shortcuts2.toggleExpanded(info, (holder as ExpandableViewHolder).isGroupSummary)
            }
            // A tap elsewhere on the row opens the notification it shows (its content intent).
            else -> controller.launchContent(launcher, view)
        }
    }

    override fun onItemRangeChanged(position: Int, payload: Int) {
        when (payload) {
            // The row is refreshed only when notifyListener returns false; every other payload
            // refreshes it directly.
            16 -> if (!controller.notifyListener(launcher, false)) adapter.notifyItemChanged(position)
            else -> adapter.notifyItemChanged(position)
        }
    }

    public override fun onShow(holder: TileViewHolder) {
        // Any other holder type throws IllegalArgumentException before anything is bound.
        require(holder is ExpandableTileViewHolder)
        super.onShow(holder)
        controller.bindMessage(info, holder)
    }

    /** The row's timers changed (payload 3): the summary and its time are bound again. */
    fun onChildBind(holder: TileViewHolder) = bindSummary(holder)

    /**
     * Holders of any other type throw ClassCastException.
     */
    fun bindSummary(holder: TileViewHolder) {
        controller.bindSummary(holder as ExpandableTileViewHolder)
    }

}
