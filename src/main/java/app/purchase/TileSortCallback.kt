package app.purchase

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SortedList

/**
 * Sorts the items of a [BaseTileAdapter] and forwards each change of the sorted list to the
 * adapter as the matching RecyclerView notification.
 */
class TileSortCallback<T : TileSortCallback.Diffable<T>>(
    private val adapter: RecyclerView.Adapter<*>
) : SortedList.Callback<T>() {

    /**
     * An item of a [BaseTileAdapter]: ordered by compareTo; its view type is the layout it
     * inflates.
     */
    interface Diffable<T> : Comparable<T> {
        fun areItemsTheSame(item: T): Boolean
        fun areContentsTheSame(item: T): Boolean
        override fun compareTo(other: T): Int
        val itemViewType: Int
    }

    override fun compare(o1: T, o2: T): Int = o1.compareTo(o2)

    override fun areItemsTheSame(item1: T, item2: T): Boolean = item1.areItemsTheSame(item2)

    override fun areContentsTheSame(oldItem: T, newItem: T): Boolean = oldItem.areContentsTheSame(newItem)

    override fun onChanged(position: Int, count: Int) {
        adapter.notifyItemRangeChanged(position, count)
    }

    override fun onInserted(position: Int, count: Int) {
        adapter.notifyItemRangeInserted(position, count)
    }

    override fun onMoved(fromPosition: Int, toPosition: Int) {
        adapter.notifyItemMoved(fromPosition, toPosition)
    }

    override fun onRemoved(position: Int, count: Int) {
        adapter.notifyItemRangeRemoved(position, count)
    }
}
