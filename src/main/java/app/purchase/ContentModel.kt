/*
 * Keeps one flat row list, rebuilt by refresh from the shortcuts (once shown) followed by the
 * notifications, and redraws all rows after each rebuild. Each row's stable id comes from its
 * item's getKey and its view type from getPosition. Taps, long presses and swipes look up the item
 * by the holder's current adapter position, so they follow rows that moved after a rebuild. The
 * attached RecyclerView is held only while attached, for scrolling.
 */
package app.purchase

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.notification.NotificationItem
import dralalio.launcher.notification.NotificationItem2

/**
 * The list of the long-press popup: the item's shortcuts (once [initShortcuts] is called) above
 * its notifications. Rows are drawn by TileAdapter's holders; a swiped notification is dismissed.
 */
class ContentModel(
    private val launcher: LauncherRoot,
    private val shortcuts: List<StatefulItem>
) : RecyclerView.Adapter<TileAdapter.TileViewHolder>(), HomeCallbacks {

    /**
     * Until initShortcuts sets this, the rows hold only notifications.
     */
    private var shortcutsShown = false
    private var notifications: List<NotificationItem2> = emptyList()
    private var items: List<StatefulItem> = emptyList()
    private var recyclerView: RecyclerView? = null

    init {
        setHasStableIds(true)
    }

    fun initShortcuts() {
        shortcutsShown = true
        refresh()
    }

    fun hasShortcuts(): Boolean = shortcutsShown && shortcuts.isNotEmpty()

    fun setItems(list: List<NotificationItem2>) {
        notifications = list
        refresh()
    }

    fun addItem(item: NotificationItem2) {
        // A new list is built; an item added twice shows as two rows.
        notifications = notifications + item
        refresh()
    }

    /** Whether a notification row of the list shows [item]. */
    fun containsNotification(item: NotificationItem): Boolean = notifications.any { it.controller == item }

    /** Scrolls the list to the row at [position]. */
    fun SrfejS3wvcMYYjbqhKZY8LC(position: Int) {
        recyclerView?.smoothScrollToPosition(position)
    }

    private fun refresh() {
        // With 2 shortcuts and 3 notifications this gives 5 rows: shortcuts at 0 and 1,
        // notifications at 2 to 4. Before initShortcuts it gives the 3 notifications at 0 to 2.
        items = (if (shortcutsShown) shortcuts else emptyList()) + notifications
        // Any change may shift every later position, so all rows are redrawn.
        notifyDataSetChanged()
    }

    fun onItemSwiped(holder: TileAdapter.TileViewHolder, direction: Int) {
        val position = holder.bindingAdapterPosition
        // The holder may have no position, or a position past a list that shrank since it was
        // bound.
        if (position == RecyclerView.NO_POSITION || position >= items.size) return
        val item = items[position]
        val dismissed = if (item is NotificationItem2) {
            // The Boolean from notifyListener is taken as whether the row went away.
            item.controller.notifyListener(launcher, false)
        } else {
            item.onSwiped(position, direction)
            false
        }
        // A row that stays (a notification that can't be cleared) is drawn back in its place.
        if (!dismissed) notifyItemChanged(position)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        // While detached this is null, so scrolling does nothing.
        this.recyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = null
    }

    override fun getItemCount(): Int = items.size

    override fun getItemId(position: Int): Long = items[position].getKey()

    override fun getItemViewType(position: Int): Int = items[position].getPosition()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TileAdapter.TileViewHolder =
        TileAdapter.create(launcher, this, parent, viewType)

    override fun onBindViewHolder(holder: TileAdapter.TileViewHolder, position: Int) {
        items[position].updateVisibility(holder)
    }

    override fun onViewRecycled(holder: TileAdapter.TileViewHolder) {
        holder.resetAnimation()
    }

    override fun attachClickListener(holder: TileAdapter.TileViewHolder, view: View) {
        // With no item at the holder's position, the tap does nothing.
        view.setOnClickListener { getItem(holder)?.onBind(holder, it) }
    }

    override fun attachLongClickListener(holder: TileAdapter.TileViewHolder, view: View) {
        // Returns false, so the long press is not consumed, when no item is found.
        view.setOnLongClickListener { v -> getItem(holder)?.onLongClick(holder, v) ?: false }
    }

    override fun onItemClick(holder: TileAdapter.TileViewHolder) {
        val position = holder.bindingAdapterPosition
        if (position != RecyclerView.NO_POSITION) notifyItemChanged(position)
    }

    override fun onSwipeAction(holder: TileAdapter.TileViewHolder) = onItemClick(holder)

    /** Icons are not toggled in the popup. */
    override fun onIconToggle(holder: TileAdapter.TileViewHolder, isChecked: Boolean) {}

    /**
     * getOrNull gives null for NO_POSITION (-1) and for positions past the end.
     */
    override fun getItem(holder: RecyclerView.ViewHolder): StatefulItem? =
        items.getOrNull(holder.bindingAdapterPosition)
}
