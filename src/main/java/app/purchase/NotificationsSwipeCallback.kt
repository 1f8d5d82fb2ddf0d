package app.purchase

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Swipe handling of the long-press popup's list: rows whose holder says it is swipeable (the
 * clearable notifications) are swiped away to either side; [swipeDirs] applies to the others.
 * Rows are not dragged.
 */
class NotificationsSwipeCallback(
    dragDirs: Int,
    private val swipeDirs: Int,
    private val contentModel: ContentModel
) : ItemTouchHelper.SimpleCallback(dragDirs, swipeDirs) {

    override fun getSwipeDirs(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int =
        if ((viewHolder as? TileAdapter.TileViewHolder)?.isSwipeEnabled() == true) ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
        else swipeDirs

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean = false

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        contentModel.onItemSwiped(viewHolder as TileAdapter.TileViewHolder, direction)
    }
}
