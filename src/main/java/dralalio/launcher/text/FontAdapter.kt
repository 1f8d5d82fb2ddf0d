/*
 * Adapts sheet items for a font picker: rows using the custom font radio layout get a
 * FontViewHolder, and all other view types fall through to the base adapter. FontItem is a
 * checkable sheet item that also carries a typeface and an optional long-press predicate, which
 * the holder reads when it is created and bound. Toggling produces a new FontItem instead of
 * changing the existing one.
 */
package dralalio.launcher.text

import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.view.View
import dralalio.launcher.R
import dralalio.launcher.dialog.SheetItems
import kotlinx.coroutines.CoroutineScope

/**
 * Sheet adapter whose custom font items show their text in the item's typeface.
 */
class FontAdapter(
    items: List<SheetItems.SheetItem>,
    primaryAction: () -> Unit,
    private val itemClickHandler: () -> Unit,
    private val scope: CoroutineScope,
) : SheetItems<NonInstantiable>(items, primaryAction, itemClickHandler, scope) {
    override fun createViewHolder(view: View, viewType: Int): TileViewHolder<out SheetItem> {
        // The layout resource id serves as the view type, so only items built with the custom font
        // layout reach FontViewHolder.
        return if (viewType == R.layout.dialog_sheet_tile_radio_button_custom_font) FontViewHolder(view)
        else super.createViewHolder(view, viewType)
    }

    class FontItem<ItemId : Any>(
        title: CharSequence,
        subtitle: CharSequence?,
        iconProvider: (suspend () -> Drawable?)?,
        order: Int,
        id: ItemId,
        checked: Boolean,
        resId: Int,
        selectable: Boolean,
        val typeface: Typeface?,
        val viewPredicate: ((View) -> Boolean)?,
    ) : SheetItems.CheckableItem<ItemId>(
        title,
        subtitle,
        iconProvider,
        order,
        id,
        checked,
        resId,
        selectable,
    ) {

        override fun toggled(): SheetItems.CheckableItem<ItemId> {
            // The copy keeps the typeface and predicate but passes no icon provider, so a toggled
            // item has none.
            return FontItem(
                title,
                subtitle,
                null,
                order,
                itemId,
                !isChecked(),
                itemViewType,
                isSelectable(),
                typeface,
                viewPredicate,
            )
        }

        override fun areContentsTheSame(item: SheetItems.SheetItem): Boolean {
            // Comparing against any other item type throws IllegalArgumentException; the checked
            // state is compared on top of the base contents.
            require(item is FontItem<*>)
            return super.areContentsTheSame(item) && isChecked() == item.isChecked()
        }
    }

    inner class FontViewHolder(view: View) : SwitchViewHolder<FontItem<NonInstantiable>>(view) {

        init {
            // Long presses are decided by the item's viewPredicate. An item without one yields
            // false.
            this@FontAdapter.attachLongClickListener(this, containerView) { v: View, item: FontItem<NonInstantiable> ->
                item.viewPredicate?.invoke(v) ?: false
            }
        }

        override fun bind(item: FontItem<NonInstantiable>) {
            super.bind(item)
            // Set after super.bind so the item's typeface is the one left on headerText.
            headerText.typeface = item.typeface
        }
    }
}
