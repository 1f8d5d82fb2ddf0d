/*
 * Feeds a RecyclerView of home-screen tiles from a list of StatefulItem objects, where each item
 * supplies its own view type, stable id and binding. submitList replaces that list in one of two
 * ways: with whole-range remove and insert notifications, or through DiffUtil using hasSameKey and
 * isSameState. onCreateViewHolder goes through the companion factory, which maps view type numbers
 * to the nested holder classes and hands each holder this adapter as its HomeCallbacks. The click
 * and long-click listeners resolve bindingAdapterPosition back into the items list when the event
 * fires, so they act on whatever item sits at that position at that moment. Selection, swipe
 * refresh and move checks are delegated to host.homeScreen.
 */
package app.purchase

import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.notification.ExpandableNotificationItem
import dralalio.launcher.util.Haptic
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.widget.AnchoredWidget
import dralalio.launcher.widget.WidgetTileViewHolder
import com.google.android.material.chip.ChipGroup
import java.io.Serializable

/**
 * The adapter is also the HomeCallbacks implementation, so every holder it creates wires its
 * listeners back into this instance.
 */
class TileAdapter(
    private val host: LauncherRoot
) : RecyclerView.Adapter<TileAdapter.TileViewHolder>(),
    ObservableAdapter, Serializable, HomeCallbacks {

    /**
     * Starts empty, so the first submitList takes the no-diff path. Only submitList replaces it,
     * and always as a whole list.
     */
    private var items: List<StatefulItem> = emptyList()

    init {
        // Ids come from getItemId, which calls StatefulItem.getKey, so keys must be unique within
        // one list for RecyclerView to match views across notifications.
        setHasStableIds(true)
    }

    /**
     * Returns the position of the first BaseListItem whose info equals app, or -1 if none
     * matches.
     */
    fun findFirstIndexOf(app: AppInfo): Int {
        // This is a linear scan and the earliest match wins, so two entries for the same app give
        // the lower index. Entries that are not BaseListItem are skipped, and matching uses
        // AppInfo's equals.
        items.forEachIndexed { index, stateful ->
            if (stateful is BaseListItem && stateful.info == app) {
                return index
            }
        }
        return -1
    }

    /**
     * Used directly only for the padding type 1. Subclasses read host through the protected
     * property.
     */
    open class TileViewHolder(
        protected val host: LauncherRoot,
        callbacks: HomeCallbacks,
        view: View,
        attach: Boolean = true
    ) : RecyclerView.ViewHolder(view) {

        init {
            // When attach is false, the view gets no click or long-click listener. The padding,
            // section header and headline types use this.
            if (attach) {
                // The listeners look up the position when they fire, not here, so one holder can
                // be rebound to many items without re-attaching anything.
                callbacks.attachClickListener(this, view)
                callbacks.attachLongClickListener(this, view)
            }
        }

        open fun isActive(): Boolean {
            return false
        }

        /**
         * Plain rows are not swiped away; swipeable holders say so.
         */
        open fun isSwipeEnabled(): Boolean {
            return false
        }

        override fun toString(): String = "Gw7v2zWyf/AqaQ()"

        /**
         * Called from onViewRecycled so that an animation still running on a recycled view does
         * not show on the next item bound into it.
         */
        fun resetAnimation() {
            itemView.clearAnimation()
        }
    }

    companion object {
        /**
         * Any view type without a branch, such as 7, 21, 23 or anything above 27, throws
         * SwitchCaseException. Every value returned by StatefulItem.getPosition must therefore be
         * one of the handled numbers. Example: an item returning 8 gets the section header layout
         * with no listeners, while 14 gets a HeaderTileViewHolder with a different layout and with
         * listeners.
         */
        fun create(
            host: LauncherRoot,
            callbacks: HomeCallbacks,
            parent: ViewGroup,
            type: Int
        ): TileViewHolder {
            return when (type) {
                0 ->
                    IconTileViewHolder(
                        host,
                        callbacks,
                        LayoutInflater.from(parent.context)
                            .inflate(R.layout.home_tile_default, parent, false)
                    )
                // Padding rows pass attach = false, so taps on them reach no item.
                1 ->
                    TileViewHolder(
                        host,
                        callbacks,
                        LayoutInflater.from(parent.context)
                            .inflate(R.layout.home_tile_padding, parent, false),
                        false
                    )
                2 ->
                    NotificationHolder(host, callbacks, parent)
                3 ->
                    InfoTileViewHolder(host, callbacks, parent)
                // Unlike type 5, this preview row passes swipeable = true.
                4 ->
                    ExpandableTileViewHolder(
                        host,
                        callbacks,
                        LayoutInflater.from(parent.context)
                            .inflate(R.layout.home_tile_notification_preview, parent, false),
                        true
                    )
                5 ->
                    ImageNotificationViewHolder(host, callbacks, parent)
                6 ->
                    MediaViewHolder(host, callbacks, parent)
                8 ->
                    HeaderTileViewHolder(
                        host,
                        callbacks,
                        LayoutInflater.from(parent.context)
                            .inflate(R.layout.home_tile_section_header, parent, false),
                        false
                    )
                // Types 9 and 19 inflate the same layout. Type 9 passes swipeable = false, and
                // type 19 keeps IconTileViewHolder's default.
                9 ->
                    IconTileViewHolder(
                        host,
                        callbacks,
                        LayoutInflater.from(parent.context)
                            .inflate(R.layout.actions_tile_default, parent, false),
                        swipeable = false
                    )
                10 ->
                    CheckboxTileViewHolder(host, callbacks, parent)
                11 ->
                    SelectableTileViewHolder(host, callbacks, parent)
                12 ->
                    DragHandleTileViewHolder(host, callbacks, parent)
                // Types 13 and 14 reuse the header holder with the default attach = true, so
                // unlike type 8 they react to clicks.
                13 ->
                    HeaderTileViewHolder(
                        host,
                        callbacks,
                        LayoutInflater.from(parent.context)
                            .inflate(R.layout.actions_tile_empty_state, parent, false)
                    )
                14 ->
                    HeaderTileViewHolder(
                        host,
                        callbacks,
                        LayoutInflater.from(parent.context)
                            .inflate(R.layout.home_tile_text_only, parent, false)
                    )
                15 ->
                    IconTileViewHolder(
                        host,
                        callbacks,
                        LayoutInflater.from(parent.context)
                            .inflate(R.layout.home_tile_custom_icon, parent, false),
                        swipeable = false
                    )
                16 ->
                    WidgetPreviewViewHolder(
                        host,
                        callbacks,
                        LayoutInflater.from(parent.context)
                            .inflate(R.layout.home_tile_widget_preview_secondary, parent, false)
                    )
                17 ->
                    WidgetTileViewHolder(host, callbacks, parent)
                // Types 18 and 20 build the same holder class on different layouts.
                18 ->
                    AnchoredWidget(
                        host,
                        callbacks,
                        LayoutInflater.from(parent.context)
                            .inflate(R.layout.home_tile_widget, parent, false)
                    )
                19 ->
                    IconTileViewHolder(
                        host,
                        callbacks,
                        LayoutInflater.from(parent.context)
                            .inflate(R.layout.actions_tile_default, parent, false)
                    )
                20 ->
                    AnchoredWidget(
                        host,
                        callbacks,
                        LayoutInflater.from(parent.context)
                            .inflate(R.layout.actions_tile_widget, parent, false)
                    )
                22 ->
                    SearchMoreViewHolder(host, callbacks, parent, false)
                24 ->
                    common.ShortcutPreviewViewHolder(
                        host,
                        callbacks,
                        LayoutInflater.from(parent.context)
                            .inflate(R.layout.home_tile_shortcut_preview_header, parent, false)
                    )
                25 ->
                    SidebarItemContainer(host, callbacks, parent)
                // Type 26 and type 12 (DragHandleTileViewHolder) share the secondary button layout
                // and differ only in the drawable and the drag touch handling.
                26 ->
                    SecondaryButtonViewHolder(
                        host,
                        callbacks,
                        parent,
                        host.context.getDrawable(R.drawable.ic_delete_24dp)
                    )
                // The headline row, like type 8, gets no item-view listeners.
                27 ->
                    HeadlineTileViewHolder(
                        host,
                        callbacks,
                        LayoutInflater.from(parent.context)
                            .inflate(R.layout.home_tile_headline, parent, false),
                        false
                    )
                else -> throw SwitchCaseException(type)
            }
        }
    }

    private fun removeAllItems() {
        notifyItemRangeRemoved(0, items.size)
    }

    private fun insertAllItems() {
        notifyItemRangeInserted(0, items.size)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TileViewHolder {
        // Passes this adapter as the callbacks object.
        return Companion.create(host, this, parent, viewType)
    }

    override fun isSelectable(item: StatefulItem): Boolean {
        // Selectability is the home screen's draggable check for the same item.
        return host.homeScreen.isDraggable(item)
    }

    override fun onItemSwiped(holder: TileViewHolder, direction: Int) {
        // bindingAdapterPosition is NO_POSITION while a holder is being removed or while an update
        // is still pending. Skipping that case avoids indexing items with a stale position.
        val currentPosition = holder.bindingAdapterPosition
        if (currentPosition != RecyclerView.NO_POSITION) {
            items[currentPosition].onSwiped(currentPosition, direction)
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onViewRecycled(holder: TileViewHolder) {
        // Clears leftover animation before the view goes back to the pool.
        super.onViewRecycled(holder)
        holder.resetAnimation()
    }

    /**
     * Example: 5 current items, a new list of 3 and forceCommit true give
     * notifyItemRangeRemoved(0, 5) and then notifyItemRangeInserted(0, 3). If the current list is
     * empty, any new list is inserted whole, even when forceCommit is false. The diff path runs
     * calculateDiff on the calling thread, and its cost grows with both list sizes.
     */
    fun submitList(list: List<StatefulItem>, forceCommit: Boolean) {

        // Skip diffing as there is no current list
        if (items.isEmpty()) {
            items = list
            insertAllItems()
            return
        }

        // Replace the whole list without diffing
        if (forceCommit) {
            // removeAllItems reads items.size, so it must run while the old list is still in
            // place, and insertAllItems must run after the swap.
            removeAllItems()
            items = list
            insertAllItems()
            return
        }

        // Diff old and new list and dispatch the resulting updates
        val listDifference =
            DiffUtil.calculateDiff(TileDiffCallback(
                items,
                list
            ))
        // The new list must be installed before the updates are dispatched, because RecyclerView
        // reads getItemCount and binds from items once it applies the notifications.
        items = list
        listDifference.dispatchUpdatesTo(this)
    }

    override fun onItemReleased(holder: RecyclerView.ViewHolder) {
    }

    /**
     * Identity uses hasSameKey and content uses isSameState. getChangePayload is not overridden,
     * so an item with the same key but a different state gets a change with a null payload, and
     * the payload onBindViewHolder sees an empty list and does a full updateVisibility bind.
     */
    private class TileDiffCallback(
        private val oldItems: List<StatefulItem>,
        private val newItems: List<StatefulItem>
    ) : DiffUtil.Callback() {
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return oldItems[oldItemPosition].hasSameKey(newItems[newItemPosition])
        }

        override fun getOldListSize(): Int {
            return oldItems.size
        }

        override fun getNewListSize(): Int {
            return newItems.size
        }

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return oldItems[oldItemPosition].isSameState(newItems[newItemPosition])
        }
    }

    /**
     * RecyclerView can merge several payload notifications for one row, so the loop handles them
     * in order. Values other than 1, 2 and 3 are ignored. An item that does not implement the
     * matching interface makes the safe cast yield null, and that payload does nothing.
     */
    override fun onBindViewHolder(
        holder: TileViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        // No payload means a full bind, the same as the two-argument overload.
        if (payloads.isEmpty()) {
            items[position].updateVisibility(holder)
            return
        }

        val hsi = items[position]

        // Partial rebinds: 1 = compound button, 3 = notification children, 2 = item rebind
        for (payload in payloads) {
            payload ?: continue

            if (payload == 1) {
                (hsi as? ExpandableItem)
                    ?.bindCompoundButton(holder as CheckableTileViewHolder)

            } else if (payload == 3) {
                (hsi as? ExpandableNotificationItem)
                    ?.onChildBind(holder)
                continue
            } else if (payload == 2) {
                (hsi as? RebindableItem)?.bindItem(holder)
            }
        }
    }

    override fun getItem(holder: RecyclerView.ViewHolder): StatefulItem? {
        // Besides NO_POSITION, this also rejects positions at or past the current list size,
        // returning null instead of throwing when the list shrank after the holder was laid out.
        val position = holder.bindingAdapterPosition
        return if (position != RecyclerView.NO_POSITION && position < items.size)
            items[position]
        else
            null
    }

    override fun onBindViewHolder(holder: TileViewHolder, position: Int) {
        // Full bind. The item decides what the holder shows.
        items[position].updateVisibility(holder)
    }

    override fun getItemViewType(position: Int): Int {
        // The item's getPosition value is used as the view type, so it must match a branch in
        // create.
        return items[position].getPosition()
    }

    override fun onItemClick(holder: TileViewHolder) {
        val currentPosition = holder.bindingAdapterPosition
        if (currentPosition != RecyclerView.NO_POSITION) {
            // A change without a payload, so the clicked row gets a full rebind.
            notifyItemChanged(currentPosition)
        }
    }

    override fun onSwipeAction(holder: TileViewHolder) {
        // Swipe actions only ask the home screen to refresh; this adapter does not change items
        // here.
        host.homeScreen.refresh()
    }

    override fun getItemId(position: Int): Long {
        return items[position].getKey()
    }

    fun changeAllItems() {
        // Full rebind of every row, with no payload, keeping the current list.
        notifyItemRangeChanged(0, items.size)
    }

    override fun onItemMove(fromPosition: Int, toPosition: Int): Boolean {
        // Returns the home screen's verdict; items is not reordered and no move is notified here.
        return host.homeScreen.canMoveItem(fromPosition, toPosition)
    }

    /**
     * Every layout passed here must contain header_text_view. The property is non-null, so a
     * missing view throws while the holder is being built.
     */
    open class HeaderTileViewHolder(
        host: LauncherRoot,
        callbacks: HomeCallbacks,
        view: View,
        attach: Boolean = true
    ) : TileViewHolder(
        host,
        callbacks,
        view,
        attach
    ) {
        private var headerText: TextView =
            view
                .findViewById(R.id.header_text_view)

        fun getHeaderText(): TextView {
            return headerText
        }
    }

    class HeadlineTileViewHolder(
        host: LauncherRoot,
        callbacks: HomeCallbacks,
        view: View,
        attach: Boolean
    ) : HeaderTileViewHolder(
        host,
        callbacks,
        view,
        attach
    ) {
        private var bodyText: TextView =
            view.findViewById(R.id.content_text_view)

        init {
            // The header font is set once, when the holder is built, from the host's medium font.
            getHeaderText()
                .setTypeface(host.appearance.fontSet.medium)
        }

        fun getBodyText(): TextView {
            return bodyText
        }
    }

    /**
     * Subclasses choose the layout, which must contain compound_button. button_touch_bounds is
     * optional.
     */
    abstract class CheckableTileViewHolder(
        host: LauncherRoot,
        callbacks: HomeCallbacks,
        parent: ViewGroup,
        layout: Int
    ) : IconTileViewHolder(
        host,
        callbacks,
        LayoutInflater
            .from(parent.context)
            .inflate(
                layout,
                parent,
                false
            )
    ) {
        private val compoundButton: CompoundButton =
            itemView
                .findViewById(R.id.compound_button)

        fun getCheckBox(): CompoundButton {
            return compoundButton
        }

        /**
         * Property initializers and init blocks run in declaration order, so touchBounds is
         * assigned before the init block below reads it.
         */
        private val touchBounds: View? =
            itemView.findViewById(R.id.button_touch_bounds)

        init {
            if (touchBounds != null) {
                // The touch bounds get the same click listener as the item view, so a tap on them
                // reaches the item's onBind with that view.
                callbacks.attachClickListener(
                    this,
                    touchBounds
                )
                // Start dragging as soon as the handle is pressed
                touchBounds.setOnTouchListener { _, event ->
                    if (event.action == MotionEvent.ACTION_DOWN) {
                        // The event is posted on ACTION_DOWN with this holder as the argument.
                        // Returning false keeps the touch unconsumed, so the click listener still
                        // fires.
                        host.eventDispatcher
                            .postEvent(HomeEvent.SCROLL_TO_ITEM, this)
                    }
                    false
                }
            }
        }

        fun getTouchBounds(): View? {
            return touchBounds
        }

        override fun toString(): String {
            return "Dg/vzxa8cfgqTV0BfLlcaWSv7w{" +
                "${super.toString()}}"
        }
    }

    class CheckboxTileViewHolder(
        host: LauncherRoot,
        callbacks: HomeCallbacks,
        parent: ViewGroup
    ) : CheckableTileViewHolder(
        host,
        callbacks,
        parent,
        R.layout.home_tile_checkable
    )

    class SelectableTileViewHolder(
        host: LauncherRoot,
        callbacks: HomeCallbacks,
        parent: ViewGroup
    ) : CheckableTileViewHolder(
        host,
        callbacks,
        parent,
        R.layout.home_tile_selectable
    )

    /**
     * Type 3 row. Its layout must contain every view looked up below.
     */
    class InfoTileViewHolder(
        host: LauncherRoot,
        callbacks: HomeCallbacks,
        parent: ViewGroup
    ) : TileViewHolder(
        host,
        callbacks,
        LayoutInflater.from(parent.context).inflate(R.layout.home_tile_info, parent, false)
    ) {
        private val backgroundView: View =
            itemView.findViewById(R.id.background_view)

        private val iconFrame: View =
            itemView.findViewById(R.id.icon_frame)

        private val actionText: TextView =
            itemView.findViewById(R.id.action_1_text)

        private var iconImage: ImageView =
            itemView.findViewById(R.id.icon_image_view)

        private var titleText: TextView =
            itemView.findViewById(R.id.header_text_view)

        init {
            // The OR keeps the existing paint flags and only adds underlining.
            actionText.paintFlags =
                actionText.paintFlags or Paint.UNDERLINE_TEXT_FLAG
            // Both views are sized from the host's icon manager when the holder is created, not
            // per bind.
            host.iconManager.applyScaledSize(backgroundView)
            host.iconManager.setViewSize(iconFrame)
        }

        override fun toString(): String {
            return "BAnswyu0duMHdFgAboM{" + "${super.toString()}}"
        }

        fun getIconFrame(): View {
            return iconFrame
        }

        fun getActionText(): TextView {
            return actionText
        }

        fun getIconImage(): ImageView {
            return iconImage
        }

        fun getTitleText(): TextView {
            return titleText
        }
    }

    /**
     * container and swipe_container may be missing from a layout, so both are nullable. Swipe and
     * drag are fixed to true for this class and can only change through overrides.
     */
    open class SwipeTileViewHolder(
        host: LauncherRoot,
        callbacks: HomeCallbacks,
        view: View,
        attach: Boolean,
        swipeable: Boolean
    ) : IconTileViewHolder(host, callbacks, view, attach, swipeable) {

        private val container: View? =
            view.findViewById<View?>(R.id.container)
        private val swipeContainer: View? =
            view.findViewById<View?>(R.id.swipe_container)

        private val swipeEnabled: Boolean
        private val draggable: Boolean

        init {
            this.swipeEnabled = true
            draggable = true

            swipeContainer?.also {
                val swipeIcon = it.findViewById<ImageView>(R.id.swipe_image_start)
                val swipeText = it.findViewById<TextView>(R.id.swipe_text_start)
            }
        }

        override fun toString(): String {
            return "HhDj3BiZeucickcXXZhWckil8chHPA{${super.toString()}}"
        }

        open fun canDrag(): Boolean {
            return draggable
        }

        override fun isSwipeEnabled(): Boolean {
            return swipeEnabled
        }

        fun getContainer(): View? {
            return container
        }

        fun getSwipeContainer(): View? {
            return swipeContainer
        }
    }

    /**
     * Always attaches the item-view listeners (attach = true). The swipeable flag is passed
     * through to IconTileViewHolder.
     */
    open class ExpandableTileViewHolder(
        host: LauncherRoot,
        callbacks: HomeCallbacks,
        view: View,
        swipeable: Boolean
    ) : SwipeTileViewHolder(
        host,
        callbacks,
        view,
        true,
        swipeable
    ) {
        /**
         * Rows of this class report canDrag false unless a subclass overrides canDrag.
         */
        private var draggable = false

        /**
         * The app name, divider and time views are looked up inside header_view, not in the whole
         * row.
         */
        private val header: View =
            view.findViewById(R.id.header_view)

        private val appNameText: TextView = header
            .findViewById(R.id.app_name_text)

        private val timeDivider: TextView =
            header.findViewById(R.id.time_divider)

        private val timeText: TextView = header
            .findViewById(R.id.time)

        private val contentText: AppCompatTextView = view
            .findViewById(R.id.content_text_view)

        /** The notification's title line (NotificationItem sets its text and visibility). */
        val titleView: TextView = view.findViewById(R.id.title_text)

        /** Whether the row shows a group's summary notification (NotificationItem sets it). */
        var isGroupSummary = false

        private val swipeEnabled = true

        init {
            // hasExpandButton is called from this init block, before a subclass's own properties
            // are initialized. An override must therefore return a value that does not depend on
            // subclass fields, as ImageNotificationViewHolder's constant false does.
            if (hasExpandButton()) {
                // When hasExpandButton is true, the layout must contain expand_button, which gets
                // the same click handling as the row.
                callbacks.attachClickListener(this, view.findViewById(R.id.expand_button))
            }
        }

        override fun toString(): String {
            return "HRXv2hS4ZNogb10CYpJScWml8/pLK6MQPeNQfF8{" +
                "${super.toString()}}"
        }

        override fun canDrag(): Boolean {
            return draggable
        }

        override fun isSwipeEnabled(): Boolean {
            return swipeEnabled
        }

        protected open fun hasExpandButton(): Boolean {
            return true
        }

        fun getAppName(): TextView {
            return appNameText
        }

        fun getTimeText(): TextView {
            return timeText
        }

        fun getContentText(): AppCompatTextView {
            return contentText
        }

        fun getTimeDivider(): TextView {
            return timeDivider
        }
    }

    /**
     * Type 5 row. It has no expand button, and unlike its parent it reports canDrag true.
     */
    class ImageNotificationViewHolder(
        host: LauncherRoot,
        callbacks: HomeCallbacks,
        parent: ViewGroup
    ) :
        ExpandableTileViewHolder(
            host,
            callbacks,
            LayoutInflater.from(parent.context)
                .inflate(R.layout.actions_tile_notification, parent, false),
            false
        ) {
        private val smallImage: ImageView =
            itemView.findViewById<ImageView>(R.id.small_image_view)
        private val bigPicture: ImageView =
            itemView.findViewById<ImageView>(R.id.big_picture)
        private val chipGroup: ChipGroup =
            itemView.findViewById<ChipGroup>(R.id.chip_group)

        /** The large icon; NotificationItem shows the small icon here when there is none. */
        val largeImage: ImageView = itemView.findViewById(R.id.large_image_view)

        private val draggable = true

        override fun canDrag(): Boolean {
            return draggable
        }

        override fun hasExpandButton(): Boolean {
            return false
        }

        fun getSmallImage(): ImageView {
            return smallImage
        }

        fun getBigPicture(): ImageView {
            return bigPicture
        }

        fun getChipGroup(): ChipGroup {
            return chipGroup
        }

        override fun toString(): String {
            return "CB/6zRO5dvABdEANbZhQZHSj8sJ0J7EvGuBYfUj5{" + "${super.toString()}}"
        }
    }

    class DragHandleTileViewHolder(
        host: LauncherRoot,
        callbacks: HomeCallbacks,
        parent: ViewGroup
    ) : SecondaryButtonViewHolder(
        host,
        callbacks,
        parent,
        host.context.getDrawable(R.drawable.ic_drag_indicator_24dp)
    ) {
        /**
         * Reuses the secondary button's touch bounds as a drag handle, on top of the click
         * listener that SecondaryButtonViewHolder already attached there.
         */
        init {
            // Start dragging as soon as the handle is pressed; the event is not consumed
            getButtonTouchBounds().setOnTouchListener { _, event ->
                if (event.action == MotionEvent.ACTION_DOWN) {
                    host.eventDispatcher
                        .postEvent(HomeEvent.SCROLL_TO_ITEM, this)
                }
                false
            }
        }
    }

    /**
     * icon may be null, in which case setImageDrawable leaves the button image empty.
     */
    open class SecondaryButtonViewHolder(
        host: LauncherRoot,
        callbacks: HomeCallbacks,
        parent: ViewGroup,
        icon: Drawable?
    ) : IconTileViewHolder(
        host,
        callbacks,
        LayoutInflater
            .from(parent.context)
            .inflate(R.layout.home_tile_secondary_button, parent, false)
    ) {
        private val touchBounds: View = itemView.findViewById(R.id.button_touch_bounds)

        private val icon: ImageView = itemView.findViewById(R.id.button_icon)

        init {
            // this.icon is the ImageView property, and icon is the Drawable constructor parameter
            // it shadows.
            this.icon.setImageDrawable(icon)
            // The button area gets its own click listener, in addition to the item-view listeners
            // attached by the base class.
            callbacks.attachClickListener(this, touchBounds)
        }

        fun getIcon(): ImageView {
            return icon
        }

        fun getButtonTouchBounds(): View {
            return touchBounds
        }

        override fun toString(): String {
            return "AAj8zR+xdsImfkMsZJ1XYHI{" + "${super.toString()}}"
        }
    }

    override fun attachClickListener(holder: TileViewHolder, view: View) {
        view.setOnClickListener {
            val pos = holder.bindingAdapterPosition
            // The click is forwarded to the item's onBind together with the view actually tapped,
            // so an item can tell the row apart from its touch bounds or expand button.
            if (pos != RecyclerView.NO_POSITION) getItems()[pos].onBind(holder, it)
        }
    }

    override fun attachLongClickListener(holder: TileViewHolder, view: View) {
        // The return value tells Android whether the long press was consumed.
        view.setOnLongClickListener { v -> onLongClick(holder, v) }
    }

    override fun onIconToggle(holder: TileViewHolder, isChecked: Boolean) {
        val hsi = getItem(holder)
        val iconHolder = holder as? IconTileViewHolder
        if (iconHolder != null) {
            // Only IconTileViewHolder rows are handled. An item with bit 4 set in type is cast to
            // BaseListItem, so that bit must only appear on BaseListItem, or the cast throws. A
            // non-null item without the bit does nothing.
            if (hsi != null && (hsi.getType() and 4) != 0) {
                // The haptic feedback comes first, then the home screen gets the item's AppInfo
                // and the holder's icon image view.
                Haptic.vibrate(host.context)
                host.homeScreen
                    .setArtwork(
                        (hsi as BaseListItem).info,
                        iconHolder.getIconImageView()
                    )
            } else if (hsi == null) {
                // Reached when getItem found no item, for example while the row is being removed.
                AppUtils.reportError(
                    RuntimeException("hsi == null || viewHolder.iconImageView == null"),
                    host.context
                )
            }
        }
    }

    fun onLongClick(holder: TileViewHolder, view: View): Boolean {
        val pos = holder.bindingAdapterPosition
        // Returns false when the holder has no position, otherwise whatever the item's onLongClick
        // returns.
        return pos != RecyclerView.NO_POSITION && items[pos].onLongClick(holder, view)
    }

    fun getItems(): List<StatefulItem> {
        // Returns the current list reference. A later submitList replaces that reference, so
        // callers that keep the old list will not see new contents.
        return items
    }
}
