package app.purchase

import android.graphics.Point
import android.view.View
import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.dialog.DialogController
import dralalio.launcher.dialog.DialogHost
import dralalio.launcher.dialog.SelectionItem

/**
 * The details sheet of one item (DetailsDialog): the item, the point on screen it was opened
 * from (the sheet is placed and grows from there) and the list screen it was opened in.
 */
class ItemHolder(
    val item: ItemInfo,
    val screenBounds: Point,
    val itemSource: ItemSource?
) : SelectionItem() {
    val itemInfo: ItemInfo
        get() = item

    override fun bind(host: DialogHost): DialogController<out SelectionItem> {
        return DetailsDialog(host, this)
    }

    companion object {
        /**
         * Opens the details sheet of [info] from [view], for the list screen shown now.
         */
        fun open(launcher: LauncherRoot, view: View, info: ItemInfo) {
            val bounds = view.getScreenBounds()
            launcher.dialogManager.setDialog(
                ItemHolder(info, Point(bounds.centerX(), bounds.centerY()), launcher.homeScreen.getCurrentMode())
            )
        }

        /**
         * An item that can't be launched now (not interactive: disabled, suspended or in a paused
         * profile) shows its details sheet instead, from the view that was tapped.
         */
        fun openFallback(launcher: LauncherRoot, view: View, info: ItemInfo) {
            open(launcher, view, info)
        }
    }
}
