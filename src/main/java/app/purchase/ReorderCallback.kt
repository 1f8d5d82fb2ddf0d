package app.purchase

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * ItemTouchHelper callback of the home list. The directions given to the constructor are the
 * defaults; a row may be dragged up and down only when the adapter says its item is draggable,
 * and swiped sideways only when its holder allows swiping. Drags start from the drag handles
 * (DragAction.START_DRAG), not from a long press, which opens the item's actions.
 */
class ReorderCallback(
    dragDirs: Int,
    swipeDirs: Int,
    private val adapter: ObservableAdapter
) : ItemTouchHelper.SimpleCallback(dragDirs, swipeDirs) {

    override fun getDragDirs(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        val item = adapter.getItem(viewHolder) ?: return 0
        return if (adapter.isSelectable(item)) ItemTouchHelper.UP or ItemTouchHelper.DOWN else 0
    }

    override fun getSwipeDirs(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        val holder = viewHolder as? TileAdapter.SwipeTileViewHolder ?: return 0
        return if (holder.isSwipeEnabled()) ItemTouchHelper.START or ItemTouchHelper.END else 0
    }

    override fun isLongPressDragEnabled(): Boolean = false

    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean {
        return adapter.onItemMove(viewHolder.bindingAdapterPosition, target.bindingAdapterPosition)
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        adapter.onItemSwiped(viewHolder as TileAdapter.TileViewHolder, direction)
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        adapter.onItemReleased(viewHolder)
    }
}
