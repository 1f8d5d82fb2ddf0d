package dralalio.launcher.dialog

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.view.View
import androidx.annotation.StringRes
import dralalio.launcher.R
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.ui.ButtonDefaultBackground
import dralalio.launcher.util.LauncherUtil

/**
 * The block runs inside init, so the constructor fails at once on a sheet with no title rather
 * than when it is shown.
 */
open class ChoiceSheet<ItemId : Any>(
    launcherContext: LauncherContext,
    block: Builder.() -> Unit
) : SelectionItem() {

    /**
     * Android context.
     */
    val context: Context = launcherContext.context

    /**
     * Sheet title.
     */
    val title: CharSequence

    /**
     * Sheet icon.
     */
    val icon: Drawable?

    /**
     * Whether the sheet is cancelable.
     */
    val cancelable: Boolean

    /**
     * Sheet item list.
     */
    val items: List<SheetItems.SheetItem>

    /**
     * Items that were added with an icon loader.
     */
    val footerItems: List<SheetItems.SheetItem>

    /**
     * Called with the ids of the selected items.
     */
    val onSelectionComplete: ((Collection<ItemId>) -> Unit)?

    /**
     * Whether the sheet is dismissable.
     */
    val dismissable: Boolean

    /**
     * Allow the user to select multiple options.
     */
    val multiSelect: Boolean

    /**
     * Show the "Pro" badge.
     */
    val proBadge: Boolean

    /**
     * The context property is declared above this block, so it is set before the builder's default
     * arguments call context.getText.
     */
    init {
        // createBuilder is open, so a subclass can supply its own Builder before the caller's
        // block runs.
        val instance = createBuilder()
        instance.apply(block)

        // A missing title throws IllegalStateException from the constructor. A title set by
        // setTitleRes satisfies this.
        this.title = instance.title ?:
                error("Title cannot be null")

        this.icon = instance.icon
        this.cancelable = instance.cancelable
        // Both lists are the builder's own mutable lists, held by reference and not copied.
        this.items = instance.items
        // These entries share their indexValue with their twins in items. That value is the
        // position in items, not in this list.
        this.footerItems = instance.selectionListeners
        this.onSelectionComplete = instance.onComplete
        this.dismissable = instance.dismissable
        this.multiSelect = instance.multiSelect
        this.proBadge = instance.proBadge
    }

    open fun createBuilder(): Builder = Builder()

    /**
     * Each call creates a new dialog controller for this same sheet.
     */
    override fun bind(dialogsHost: DialogHost): DialogController<out SelectionItem> {
        return ImageItemSheetDialog(dialogsHost, this)
    }

    enum class SelectionType {
        /**
         * Switch button
         */
        SWITCH,

        /**
         * Radio button type
         */
        RADIO_BUTTON,

        /**
         * Checkbox type
         */
        CHECKBOX,

        /**
         * Simple selection where no indicator is shown
         */
        NO_INDICATOR
    }

    open inner class Builder {
        /**
         * The last assignment wins, whether it comes directly or through setTitleRes.
         */
        var title: CharSequence? = null
        var icon: Drawable? = null
            private set
        val items = mutableListOf<SheetItems.SheetItem>()

        val selectionListeners = mutableListOf<SheetItems.SheetItem>()

        var cancelable: Boolean = true
            private set

        /**
         * Unlike the other flags this has a public setter. A later onSelectionComplete or
         * onSingleSelectionComplete call still overwrites it.
         */
        var dismissable: Boolean = true

        var multiSelect: Boolean = false
            private set

        var onComplete: ((Collection<ItemId>) -> Unit)? = null
            private set

        /**
         * Show Pro badge in title.
         */
        var proBadge: Boolean = false
            private set

        /**
         * Set an action for when one or more selections are made.
         *
         * @param dismissable whether the sheet is dismissable.
         * @param multiSelect allow the user to select more than one option.
         * @param onComplete callback with a collection of selected ids.
         */
        fun onSelectionComplete(
            dismissable: Boolean = true,
            multiSelect: Boolean = false,
            onComplete: (Collection<ItemId>) -> Unit
        ) {
            this.onComplete = onComplete
            this.dismissable = dismissable
            this.multiSelect = multiSelect
        }

        /**
         * Set an action for when a single selection is made.
         *
         * @param dismissable whether the sheet is dismissable.
         * @param multiSelect allow the user to select more than one option.
         * @param onComplete callback with the selected id.
         */
        fun onSingleSelectionComplete(
            dismissable: Boolean = true,
            multiSelect: Boolean = false,
            onComplete: (ItemId) -> Unit
        ) {
            // An empty selection never calls onComplete. With several ids only the first in the
            // collection's iteration order is passed on.
            this.onComplete = { selection -> selection.firstOrNull()?.let(onComplete) }
            this.dismissable = dismissable
            this.multiSelect = multiSelect
        }

        /**
         * Show the "Pro" badge.
         *
         * @param show the badge.
         */
        fun showProBadge(show: Boolean = true) {
            proBadge = show
        }

        /**
         * Add a selectable item to the sheet.
         *
         * @param type the type of selection.
         * @param itemId ID for this item.
         * @param titleRes title for this item.
         * @param title title for this item.
         * @param descriptionRes description for this item.
         * @param description description for this item.
         * @param icon optional icon loader.
         * @param initiallySelected whether the item starts selected.
         */
        fun addSelection(
            type: SelectionType,
            itemId: ItemId,
            @StringRes titleRes: Int = 0,
            title: CharSequence = context.getText(titleRes),
            @StringRes descriptionRes: Int = 0,
            description: CharSequence? = descriptionRes.takeIf { it != 0 }?.let { context.getText(it) },
            icon: (suspend () -> Drawable?)?,
            initiallySelected: Boolean = false
        ) {
            val layoutRes = when (type) {
                SelectionType.CHECKBOX ->
                    R.layout.dialog_sheet_tile_checkbox
                SelectionType.RADIO_BUTTON ->
                    R.layout.dialog_sheet_tile_radio_button
                SelectionType.SWITCH ->
                    R.layout.dialog_sheet_tile_switch
                SelectionType.NO_INDICATOR ->
                    R.layout.dialog_sheet_tile_no_selection_indicator
            }

            // Only RADIO_BUTTON tiles are flagged as radio. The other three types share the
            // checkable behaviour.
            val radioButton = when (type) {
                SelectionType.RADIO_BUTTON ->
                    true
                else ->
                    false
            }

            // Read before appending, so the index equals the tile's position in items. For
            // example, after two earlier entries of any kind the new tile gets 2.
            val listIndex = items.size

            // With an icon, this tile gets the shared transparent placeholder loader rather than
            // the real one. Without an icon it gets null.
            val tile = SheetItems.CheckableItem(
                title = title,
                subtitle = description,
                iconLoader = icon?.run { lazyBadgeCallback },
                order = listIndex,
                itemId = itemId,
                checked = initiallySelected,
                viewType = layoutRes,
                selectable = radioButton
            )

            items += tile

            if (icon != null) {
                // The twin carries the real loader and the same index, id and state, so the two
                // can be matched up.
                val tile2 = SheetItems.CheckableItem(
                    title = title,
                    subtitle = description,
                    iconLoader = icon,
                    order = listIndex,
                    itemId = itemId,
                    checked = initiallySelected,
                    viewType = layoutRes,
                    selectable = radioButton
                )

                selectionListeners += tile2
            }
        }

        // Placeholder icon loader for the items list; the real loader is kept in selectionListeners.
        private val lazyBadgeCallback: suspend () -> Drawable? by LauncherUtil.lazyNone<suspend () -> Drawable?> {
            { ColorDrawable(Color.TRANSPARENT) }
        }

        /**
         * Add checkbox item to sheet.
         *
         * @param itemId ID for this item.
         * @param titleRes title for this item.
         * @param title title for this item.
         * @param descriptionRes description for this item.
         * @param description description for this item.
         * @param icon optional icon loader.
         * @param initiallySelected whether the item starts selected.
         */
        fun addCheckbox(
            itemId: ItemId,
            @StringRes titleRes: Int = 0,
            title: CharSequence = context.getText(titleRes),
            @StringRes descriptionRes: Int = 0,
            description: CharSequence? = descriptionRes.takeIf { it != 0 }?.let { context.getText(it) },
            icon: (suspend () -> Drawable?)? = null,
            initiallySelected: Boolean = false
        ) {
            addSelection(
                type = SelectionType.CHECKBOX,
                itemId = itemId,
                titleRes = titleRes,
                title = title,
                descriptionRes = descriptionRes,
                description = description,
                icon = icon,
                initiallySelected = initiallySelected
            )
        }

        /**
         * Add radio item to sheet.
         *
         * @param itemId ID for this item.
         * @param titleRes title for this item.
         * @param title title for this item.
         * @param descriptionRes description for this item.
         * @param description description for this item.
         * @param icon optional icon loader.
         * @param initiallySelected whether the item starts selected.
         */
        fun addRadioButton(
            itemId: ItemId,
            @StringRes titleRes: Int = 0,
            title: CharSequence = context.getText(titleRes),
            @StringRes descriptionRes: Int = 0,
            description: CharSequence? = descriptionRes.takeIf { it != 0 }?.let { context.getText(it) },
            icon: (suspend () -> Drawable?)? = null,
            initiallySelected: Boolean = false
        ) {
            addSelection(
                type = SelectionType.RADIO_BUTTON,
                itemId = itemId,
                titleRes = titleRes,
                title = title,
                descriptionRes = descriptionRes,
                description = description,
                icon = icon,
                initiallySelected = initiallySelected
            )
        }

        /**
         * Add switch item to sheet.
         *
         * @param itemId ID for this item.
         * @param titleRes title for this item.
         * @param title title for this item.
         * @param descriptionRes description for this item.
         * @param description description for this item.
         * @param icon optional icon loader.
         * @param initiallySelected whether the item starts selected.
         */
        fun addSwitch(
            itemId: ItemId,
            @StringRes titleRes: Int = 0,
            title: CharSequence = context.getText(titleRes),
            @StringRes descriptionRes: Int = 0,
            description: CharSequence? = descriptionRes.takeIf { it != 0 }?.let { context.getText(it) },
            icon: (suspend () -> Drawable?)? = null,
            initiallySelected: Boolean = false
        ) {
            addSelection(
                type = SelectionType.SWITCH,
                itemId = itemId,
                titleRes = titleRes,
                title = title,
                descriptionRes = descriptionRes,
                description = description,
                icon = icon,
                initiallySelected = initiallySelected
            )
        }

        /**
         * Add a selectable item without a selection indicator.
         *
         * @param itemId ID for this item.
         * @param titleRes title for this item.
         * @param title title for this item.
         * @param descriptionRes description for this item.
         * @param description description for this item.
         * @param icon optional icon loader.
         * @param initiallySelected whether the item starts selected.
         */
        fun addNoIndicatorSelection(
            itemId: ItemId,
            @StringRes titleRes: Int = 0,
            title: CharSequence = context.getText(titleRes),
            @StringRes descriptionRes: Int = 0,
            description: CharSequence? = descriptionRes.takeIf { it != 0 }?.let { context.getText(it) },
            icon: (suspend () -> Drawable?)? = null,
            initiallySelected: Boolean = false
        ) {
            addSelection(
                type = SelectionType.NO_INDICATOR,
                itemId = itemId,
                titleRes = titleRes,
                title = title,
                descriptionRes = descriptionRes,
                description = description,
                icon = icon,
                initiallySelected = initiallySelected
            )
        }

        private fun replaceSelectedItem(list: MutableList<SheetItems.SheetItem>, itemId: ItemId) {
            // Only elements are replaced and the size never changes, so assigning during iteration
            // is allowed on the ArrayList from mutableListOf.
            list.forEachIndexed { index, sheetItem ->
                // Only unchecked items with a matching id are replaced.
                if (sheetItem is SheetItems.CheckableItem<*> && sheetItem.itemId == itemId && !sheetItem.isChecked()) {
                    // Checked items and items of other kinds are left as they are.
                    list[index] = sheetItem.toggled()
                }
            }
        }

        /** Adds a radio row for [value] titled [titleRes] (the one-of-several sheets). */
        fun addItem(value: ItemId, @StringRes titleRes: Int) {
            addRadioButton(value, titleRes)
        }

        /** Checks the row of [value] (see [checkItem]). */
        fun setSelected(value: ItemId) {
            checkItem(value)
        }

        /** One choice; [listener] gets the chosen ids when the sheet completes. */
        fun setOnComplete(listener: (Collection<ItemId>) -> Unit) {
            onSelectionComplete(onComplete = listener)
        }

        /**
         * Replaces the unchecked items with the given id in both item lists.
         */
        fun checkItem(itemId: ItemId) {
            // Both lists are processed so that items and its icon-bearing twins stay consistent.
            replaceSelectedItem(items, itemId)
            replaceSelectedItem(selectionListeners, itemId)
        }

        /**
         * Applies [checkItem] to every id in the list.
         */
        fun checkItems(list: List<ItemId>) {
            // Ids are processed in list order. An empty list does nothing.
            list.forEach(::checkItem)
        }

        /**
         * Add an action item to sheet.
         *
         * @param title title for this action.
         * @param description description for this action.
         * @param onClick callback.
         */
        fun addAction(
            title: CharSequence,
            description: CharSequence?,
            onClick: ((View) -> Unit)?
        ) {
            // Title and description become one CharSequence, because an action item has no
            // separate subtitle.
            val joinedTitle = ButtonDefaultBackground.formatWithSubtitle(title, description)!!

            items += SheetItems.ActionItem(
                title = joinedTitle,
                order = items.size,
                onClick = onClick
            )
        }

        /**
         * Add a positive button action item to sheet.
         *
         * @param titleRes title for this action.
         * @param descriptionRes description for this action.
         * @param onClick callback.
         */
        fun positiveButton(
            @StringRes titleRes: Int,
            @StringRes descriptionRes: Int = 0,
            onClick: ((View) -> Unit)? = null
        ) {
            // titleRes must be a valid resource. A descriptionRes of 0 adds no description.
            addAction(
                title = context.getText(titleRes),
                description = descriptionRes.takeIf { it != 0 }?.let { context.getText(it) },
                onClick = onClick
            )
        }

        /**
         * Add a subheader to sheet.
         *
         * @param title subheader text.
         */
        fun addSubheader(title: CharSequence) {
            // Subheaders and messages are both HeaderItems and differ only in layout.
            items += SheetItems.HeaderItem(
                title = title,
                order = items.size,
                viewType = R.layout.dialog_sheet_tile_subheader
            )
        }

        /**
         * Add a message item to sheet.
         *
         * @param title message content.
         */
        fun addMessage(title: CharSequence) {
            items += SheetItems.HeaderItem(
                title = title,
                order = items.size,
                viewType = R.layout.dialog_sheet_message
            )
        }

        /**
         * Add a message to sheet.
         *
         * @param messageRes message content.
         */
        fun addMessage(@StringRes messageRes: Int) {
            addMessage(context.getText(messageRes))
        }

        /**
         * Set the sheet title.
         */
        fun setTitleRes(@StringRes titleRes: Int) {
            title = context.getText(titleRes)
        }

        /**
         * Returns the live mutable list, so subclasses that change it also change what the sheet
         * will hold.
         */
        protected fun createItemsList() = items
    }
}
