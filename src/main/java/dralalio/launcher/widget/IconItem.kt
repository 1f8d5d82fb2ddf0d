/*
 * Shows one home widget as a list row. The row's top padding is the extra padding plus the
 * widget_padding dimension. On show, it sets that padding and binds the widget to the row's
 * holder, and a long press opens the widget's options sheet. Two rows have the same state only
 * when the base state, the widget info and the top padding all match, so a change in padding alone
 * counts as a state change.
 */
package dralalio.launcher.widget

import android.view.View
import app.purchase.SortableHsi
import app.purchase.Alignment
import app.purchase.GridItem
import app.purchase.ItemHolder
import app.purchase.ItemInfo
import app.purchase.StatefulItem
import app.purchase.TileAdapter
import dralalio.launcher.R
import dralalio.launcher.core.LauncherRoot

internal class IconItem(root: LauncherRoot, private val widgetItem: LauncherWidgetItem, extraPadding: Int)
    : StatefulItem(root, 18, 25769803779L), GridItem, SortableHsi {
    override fun getAlignment(): Alignment = Alignment.WIDGET

    /**
     * The home widget this row shows.
     */
    val item: LauncherWidgetItem
        get() = widgetItem

    /**
     * Worked out once, at construction: extraPadding 8 with a widget_padding of 16 gives 24.
     */
    private val topPadding: Int = extraPadding + context.getResources().getDimensionPixelOffset(R.dimen.widget_padding)

    internal var position3: Int = 0

    val info: ItemInfo
        get() {return widgetItem }

    override fun isSameState(other: StatefulItem): Boolean {
        if (!super.isSameState(other)) {
            return false
        }
        if (this === other) {
            return true
        }
        // Runs only after the base check and the identity check have passed; any other item type
        // throws IllegalArgumentException here.
        require(other is IconItem)
        if (info == (other as IconItem).info
            && topPadding == (other as IconItem).topPadding
        ) {
            return true
        }
        return false
    }

    /**
     * The holder must be an AnchoredWidget, or the cast below throws ClassCastException.
     */
    protected override fun onShow(holder: TileAdapter.TileViewHolder) {
        // setPadding is called only when the top padding differs, and the left, right and bottom
        // padding are kept as they are.
        if (holder.itemView.paddingTop != topPadding) {
            holder.itemView.setPadding(
                holder.itemView.paddingLeft, topPadding, holder.itemView.paddingRight, holder.itemView.paddingBottom
            )
        }
        (holder as AnchoredWidget).setItem(widgetItem)
    }

    /**
     * A long press on the widget (also handed on by its ItemView) opens the widget's options sheet.
     */
    override fun onLongClick(holder: TileAdapter.TileViewHolder, view: View): Boolean {
        ItemHolder.open(launcher, holder.itemView, widgetItem)
        // Returning true marks the long press as consumed.
        return true
    }

    public override fun toString(): String {
        return "Gg7uyxipW8cG(Og7uyxipWuAqdn0KbZ4=$widgetItem)"
    }
}
