/*
 * Backs a list-style sheet built from headers, action buttons and checkable tiles, and reports
 * which checkable tiles are checked. Each item's view type is a layout resource id, and
 * createViewHolder uses it to pick a holder for that layout. Clicking a checkable tile adds
 * toggled copies of the affected items to the shared items collection and then runs primaryAction.
 * Clicking a button runs the item's own handler and then secondaryAction. Checkable tiles can load
 * their icons asynchronously in the given scope and fade them in.
 */
package dralalio.launcher.dialog

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import app.purchase.BaseTileAdapter
import app.purchase.TileSortCallback.Diffable
import dralalio.launcher.R
import dralalio.launcher.util.SwitchCaseException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

open class SheetItems<ItemId : Any>(
    items: List<SheetItem>,
    private val primaryAction: () -> Unit,
    private val secondaryAction: () -> Unit,
    private val scope: CoroutineScope,
) : BaseTileAdapter<SheetItems.SheetItem>(
    SheetItems.SheetItem::class.java,
    items,
) {
    /**
     * Adds to the existing items instead of clearing them first.
     */
    fun setItems(collection: Collection<SheetItem>) {
        items.addAll(collection)
    }

    abstract class SheetItem(
        val order: Int
    ) : Diffable<SheetItem> {
        /**
         * The base type treats contents as always equal, so only subclasses that override this can
         * report a content change.
         */
        override fun areContentsTheSame(item: SheetItem) = true

        /**
         * Identity rests only on order, so two items with the same order count as the same tile.
         */
        override fun areItemsTheSame(item: SheetItem) = order == item.order

        /**
         * Sorts ascending by order; for example, orders 3 and 5 give -2, so 3 comes first.
         */
        override fun compareTo(other: SheetItem) = order - other.order
    }

    open class HeaderItem(
        val title: CharSequence,
        order: Int,
        private val viewType: Int,
    ) : SheetItem(order) {
        /**
         * This value is a layout resource id, which createViewHolder matches against its known
         * layouts.
         */
        override val itemViewType: Int get() = viewType
    }

    /**
     * If no view type is given, the tile uses the positive button layout, which createViewHolder
     * maps to ButtonViewHolder.
     */
    open class ActionItem(
        title: CharSequence,
        order: Int,
        viewType: Int = R.layout.dialog_sheet_button_positive,
        val onClick: ((View) -> Unit)?,
    ) : HeaderItem(title, order, viewType)

    open class CheckableItem<ItemId : Any>(
        title: CharSequence,
        subtitle: CharSequence?,
        iconLoader: (suspend () -> Drawable?)?,
        order: Int,
        val itemId: ItemId,
        private val checked: Boolean,
        viewType: Int,
        private val selectable: Boolean,
    ) : HeaderItem(title, order, viewType) {
        var icon: Drawable? = null
        val iconLoader = iconLoader
        val subtitle = subtitle
        /**
         * This flag is true only when the item was built without a loader, and toggled copies keep
         * it. bindIcon reads it to decide whether to show the cached icon or start a load.
         */
        private var loaderMissing = iconLoader == null

        fun isChecked() = checked
        fun isSelectable() = selectable
        fun isLoaderMissing() = loaderMissing

        /**
         * Builds a new item with the checked state flipped instead of changing this one, and
         * carries over the already loaded icon.
         */
        open fun toggled(): CheckableItem<ItemId> {
            val copy = CheckableItem<ItemId>(title, subtitle, iconLoader, order, itemId, !checked, itemViewType, selectable)
            copy.icon = icon
            copy.loaderMissing = loaderMissing
            return copy
        }

        override fun areContentsTheSame(item: SheetItem): Boolean {
            // Throws IllegalArgumentException if the other item is not checkable.
            require(item is CheckableItem<*>)

            // Title and subtitle are not compared, so only a change in checked state or in the
            // loader reference counts as new content.
            return super<HeaderItem>.areContentsTheSame(item)
                    && checked == item.checked
                    && iconLoader == item.iconLoader
        }
    }

    open inner class HeaderViewHolder<Item : HeaderItem>(
        view: View
    ) : TileViewHolder<Item>(view) {
        protected val headerText = containerView.findViewById<TextView>(R.id.header_text_view)

        override fun bind(item: Item) {
            headerText.text = item.title
        }
    }

    open inner class ButtonViewHolder<Item : ActionItem>(view: View) : HeaderViewHolder<Item>(view) {
        init {
            // The item's onClick, when set, always runs before secondaryAction.
            attachClickListener(this, containerView) { view, item -> item.onClick?.invoke(view); secondaryAction() }
        }
    }

    open inner class SwitchViewHolder<Item : CheckableItem<ItemId>>(
        view: View,
    ) : HeaderViewHolder<Item>(view) {
        private val checkBox: CompoundButton? = containerView.findViewById<CompoundButton>(R.id.compound_button)
        private val secondaryText = containerView.findViewById<TextView>(R.id.secondary_text_view)

        private val iconImage: ImageView? = containerView.findViewById<ImageView>(R.id.icon_image_view)
        private var iconJob: Job? = null

        init {
            attachClickListener(this, containerView) { _, item ->
                if (item.isSelectable()) {
                    // Clicking a selectable tile that is already checked changes nothing, but
                    // primaryAction still runs.
                    if (!item.isChecked()) {
                        // Single choice: toggle the currently checked items off and the clicked one on
                        items.addAll(items.asSequence().mapNotNull { other ->
                            val otherCopy = other as? CheckableItem<*> ?: return@mapNotNull null

                            // For example, if A is checked and the user clicks B, both selectable,
                            // this yields A unchecked and B checked. Non-selectable tiles are
                            // never part of this swap.
                            if (otherCopy.isSelectable() && (otherCopy.isChecked() || otherCopy == item)) {
                                @Suppress("UNCHECKED_CAST")
                                otherCopy.toggled() as CheckableItem<ItemId>
                            } else {
                                null
                            }
                        }.toList())
                    }
                } else {
                    // Non-selectable tiles toggle on their own, without affecting other tiles.
                    items.add(item.toggled())
                }
                primaryAction()
            }
        }

        private fun bindIcon(item: Item, iconImage: ImageView) {
            // Holders are reused, so the earlier load is cancelled. Otherwise it could later put
            // another item's icon into this view.
            iconJob?.cancel()
            iconJob = null
            iconImage.visibility = if (item.iconLoader == null) View.GONE else View.VISIBLE

            if (item.isLoaderMissing()) {
                iconImage.setImageDrawable(item.icon)
            } else {
                iconImage.setImageDrawable(null)
                // Starts the image fully transparent so the load below can fade it in.
                iconImage.setAlpha(0f)
                // Loads the icon asynchronously and fades it in
                iconJob = scope.launch {
                    val icon = item.iconLoader?.invoke()
                    // Stores the loaded icon on the item, so a toggled copy starts with it.
                    item.icon = icon
                    iconImage.setImageDrawable(icon)
                    iconImage.animate().alpha(1f)
                }
            }
        }

        override fun bind(item: Item) {
            super.bind(item)

            checkBox?.isChecked = item.isChecked()

            secondaryText.run {
                // A null or empty subtitle hides the secondary text.
                item.subtitle?.takeUnless(CharSequence::isEmpty)
                    ?.let { text ->
                        visibility = View.VISIBLE
                        setText(text)
                    } ?: run {
                    visibility = View.GONE
                }
            }

            iconImage?.run { bindIcon(item, this) }
        }
    }

    /**
     * Throws SwitchCaseException for any layout id not listed here.
     */
    override fun createViewHolder(
        view: View,
        viewType: Int
    ): TileViewHolder<out SheetItem> = when (viewType) {
        in intArrayOf(
            R.layout.dialog_sheet_tile_checkbox,
            R.layout.dialog_sheet_tile_radio_button,
            R.layout.dialog_sheet_tile_no_selection_indicator,
            R.layout.dialog_sheet_tile_switch
        ) -> SwitchViewHolder<CheckableItem<ItemId>>(view)
        in intArrayOf(
            R.layout.dialog_sheet_tile_subheader,
            R.layout.dialog_sheet_message
        ) -> HeaderViewHolder<HeaderItem>(view)
        R.layout.dialog_sheet_button_positive -> ButtonViewHolder<ActionItem>(view)
        else -> throw SwitchCaseException(viewType)
    }

    /**
     * Collects the ids of checked tiles in item order. Items that are not checkable are skipped.
     */
    fun getCheckedIds(): Collection<ItemId> = items.mapNotNull { item ->
        @Suppress("UNCHECKED_CAST")
        item as? CheckableItem<ItemId>
    }.filter { item ->
        item.isChecked()
    }.map { item ->
        item.itemId
    }
}
