package app.purchase

import androidx.recyclerview.widget.RecyclerView

/**
 * The drag and swipe side of the home-list adapter, driven by ReorderCallback.
 */
interface ObservableAdapter {
    /** Whether the item may be dragged. */
    fun isSelectable(item: StatefulItem): Boolean

    fun getItem(holder: RecyclerView.ViewHolder): StatefulItem?

    /** Moves a dragged row; returns whether the move was made. */
    fun onItemMove(fromPosition: Int, toPosition: Int): Boolean

    fun onItemSwiped(holder: TileAdapter.TileViewHolder, direction: Int)

    /** The dragged row was dropped. */
    fun onItemReleased(holder: RecyclerView.ViewHolder)
}
