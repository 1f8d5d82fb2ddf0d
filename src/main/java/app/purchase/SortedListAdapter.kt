/*
 * Shows a sorted collection of items in a RecyclerView. Items live in a SortedList whose callback
 * forwards every insert, remove, move and change to the matching RecyclerView notify call, so
 * changing `items` directly updates the view. Each item's view type is also the layout resource
 * that onCreateViewHolder inflates, and subclasses turn that inflated view into a holder. The
 * click helpers look up the item at click time from the holder's current adapter position.
 */
package app.purchase

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SortedList

/**
 *
 * Adapter for SortedList stored items.
 * The SortableItem must implement the areItemsTheSame, areContentsTheSame methods
 * compareTo to allow proper sort, and getItemViewType to determine the layout for the UI.
 *
 */
abstract class SortedListAdapter<Item: SortedListAdapter.SortableItem<Item>, ViewHolder:
        SortedListAdapter.ItemViewHolder<Item>>(
        c: Class<Item>,
        list: List<Item>) : RecyclerView.Adapter<ViewHolder>() {

    /**
     * Called from onCreateViewHolder with a view already inflated from the layout given by
     * viewType.
     */
    protected abstract fun createViewHolder(view: View, viewType: Int): ViewHolder

    /**
     * The callback is an inner class so that it can reach this adapter's notify methods. This
     * property must be initialised before the init block, which adds to it.
     */
    public final val items: SortedItemList<Item> = SortedItemList(c, ItemListCallback())

    init {
        // addAll inserts the starting items in one batch, and the callback reports the resulting
        // changes to the adapter.
        if (!list.isEmpty()) {
            items.addAll(list)
        }
    }

    public interface SortableItem<Item> : Comparable<Item> {

        /**
         * Tells whether two objects stand for the same entry, while areContentsTheSame tells
         * whether that entry's displayed data is unchanged.
         */
        fun areItemsTheSame(item: Item): Boolean
        override fun compareTo(other: Item): Int
        fun areContentsTheSame(item: Item): Boolean
        /**
         * The returned value is used as a layout resource id when inflating the row.
         */
        fun getItemViewType(): Int
    }

    public abstract class ItemViewHolder<Item>(view: View) : RecyclerView.ViewHolder(view) {
        abstract fun bindItem(item: Item)
    }

    public inner class ItemListCallback : SortedList.Callback<Item>() {
        override fun areItemsTheSame(oldItem: Item, newItem: Item): Boolean {
            return oldItem.areItemsTheSame(newItem)
        }

        override fun compare(o1: Item, o2: Item): Int {
            return o1.compareTo(o2)
        }

        override fun areContentsTheSame(oldItem: Item, newItem: Item): Boolean {
            return oldItem.areContentsTheSame(newItem)
        }

        override fun onChanged(position: Int, count: Int) {
            notifyItemRangeChanged(position, count)
        }

        override fun onInserted(position: Int, count: Int) {
            notifyItemRangeInserted(position, count)
        }

        override fun onMoved(fromPosition: Int, toPosition: Int) {
            notifyItemMoved(fromPosition, toPosition)
        }

        override fun onRemoved(position: Int, count: Int) {
            notifyItemRangeRemoved(position, count)
        }
    }

    /**
     * SortedList that can be iterated with for (item: Item in items).
     */
    public class SortedItemList<T>(c: Class<T>, cb: SortedList.Callback<T>) : SortedList<T>(c, cb), Iterable<T> {
        override fun iterator(): Iterator<T> {
            return ItemIterator(this)
        }
    }

    /**
     * Reads the live list by index and checks size on every hasNext, so changing the list while
     * iterating shifts which item comes next.
     */
    private class ItemIterator<T>(private val list: SortedItemList<T>) : Iterator<T> {
        private var position = 0

        override fun hasNext(): Boolean {
            return position < list.size()
        }

        override fun next(): T {
            return list[position++]
        }
    }

    override fun getItemCount() : Int { return items.size() }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.bindItem(item)
    }

    fun <T> attachLongClickListener(viewHolder: ViewHolder,
                                    view: View,
                                    listener: (view: View, item: T) -> Boolean) {
        view.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(v: View) : Boolean {
                // The position is read when the click happens rather than when the row was bound,
                // so the item matches the current sorted order after moves.
                val adapterPosition = viewHolder.adapterPosition
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    val item = items[adapterPosition]
                    return listener(v, item as T)
                }
                // NO_POSITION, seen for instance while the row is being removed, leaves the long
                // click unconsumed.
                return false
            }
        })
    }

    fun <T> attachClickListener(viewHolder: ViewHolder,
                                view: View,
                                listener: (view: View, item: T) -> Unit) {
        view.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val adapterPosition = viewHolder.adapterPosition
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    val item = items[adapterPosition]
                    listener(v, item as T)
                }
            }
        })
    }

    override fun getItemViewType(position: Int) : Int = items[position].getItemViewType()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) : ViewHolder {
        // attachToRoot is false because RecyclerView adds the view to the parent itself.
        val view = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
        return createViewHolder(view, viewType)
    }
}
