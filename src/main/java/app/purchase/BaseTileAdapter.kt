package app.purchase

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * Adapter over a sorted list of tiles. Each item's view type is the layout inflated for it, and
 * adding an item that is the same as one already held replaces that one.
 */
abstract class BaseTileAdapter<T : TileSortCallback.Diffable<T>>(
    c: Class<T>,
    list: List<T> = emptyList()
) : RecyclerView.Adapter<BaseTileAdapter<T>.TileViewHolder<out T>>() {

    val items: SortedListAdapter.SortedItemList<T> = SortedListAdapter.SortedItemList(c, TileSortCallback(this))

    init {
        if (list.isNotEmpty()) {
            items.addAll(list)
        }
    }

    abstract inner class TileViewHolder<Item : T>(val containerView: View) : RecyclerView.ViewHolder(containerView) {
        abstract fun bind(item: Item)
    }

    abstract fun createViewHolder(view: View, viewType: Int): TileViewHolder<out T>

    /**
     * The item is read at click time, as the sorted list may have moved it since the bind.
     */
    fun <Item : T> attachClickListener(holder: TileViewHolder<Item>, view: View, listener: (View, Item) -> Unit) {
        view.setOnClickListener { v ->
            val position = holder.bindingAdapterPosition
            if (position != RecyclerView.NO_POSITION) {
                @Suppress("UNCHECKED_CAST")
                listener(v, items[position] as Item)
            }
        }
    }

    /**
     * The listener's result tells whether the long press was consumed.
     */
    fun <Item : T> attachLongClickListener(holder: TileViewHolder<Item>, view: View, listener: (View, Item) -> Boolean) {
        view.setOnLongClickListener { v ->
            val position = holder.bindingAdapterPosition
            if (position != RecyclerView.NO_POSITION) {
                @Suppress("UNCHECKED_CAST")
                listener(v, items[position] as Item)
            } else {
                false
            }
        }
    }

    override fun getItemCount(): Int = items.size()

    override fun getItemViewType(position: Int): Int = items[position].itemViewType

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TileViewHolder<out T> {
        val view = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
        return createViewHolder(view, viewType)
    }

    override fun onBindViewHolder(holder: TileViewHolder<out T>, position: Int) {
        @Suppress("UNCHECKED_CAST")
        (holder as TileViewHolder<T>).bind(items[position])
    }
}
