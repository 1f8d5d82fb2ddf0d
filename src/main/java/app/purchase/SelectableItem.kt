package app.purchase

import android.view.View
import android.widget.TextView
import dralalio.launcher.R
import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.scrollbar.ScrollSection

/**
 * A row of a selection screen (SelectItemsBase): the item's icon and title with a check box that
 * shows whether it is selected; a tap selects or deselects it on the screen. Rows that may be
 * reordered get the layout with a drag handle (view type 10), the others the plain one (11).
 */
class SelectableItem(
    launcher: LauncherRoot,
    info: AppInfo,
    private val screen: SelectItemsBase,
    private val selected: Boolean,
    key: Long = StyleFactoryHelper.nextKey(),
    section: ScrollSection = info.sortKey,
    singleSelection: Boolean = false,
    allowReorder: Boolean = false
) : DragHandleTutorial(launcher, if (allowReorder) 10 else 11, info, key, section, allowReorder) {

    override fun onBindItem(holder: TileAdapter.TileViewHolder) {
        super.onBindItem(holder)
        holder.itemView.findViewById<TextView>(R.id.header_text_view)?.text = info.getTitle()
        if (holder is TileAdapter.CheckableTileViewHolder) {
            // The row takes the tap, so the box only shows the state.
            holder.getCheckBox().isClickable = false
            holder.getCheckBox().isChecked = selected
        }
    }

    override fun onBind(holder: TileAdapter.TileViewHolder, source: View) {
        // With single selection the screen ignores the deselect, so one item stays selected.
        screen.setSelected(info, !selected)
        // The screen's rows are built again for the changed selection, which the screen stores then.
        screen.onViewCreated(source)
    }
}
