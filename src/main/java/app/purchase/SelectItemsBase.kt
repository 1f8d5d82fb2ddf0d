/*
 * Backs a screen where the user picks apps from the launcher's items. It keeps a mutable selection
 * list and rebuilds the displayed rows off the main thread. setSelected edits selectedItems and
 * calls launchUpdate, and updateHsiListAndScrollbarAsync turns a snapshot of the selection into a
 * ScrollbarModel of rows and sections. moveItem swaps entries in the shown list and in
 * selectedItems together. Subclasses receive the selection through updateItems on view creation,
 * on the first needsLoad and after each successful move.
 */
package app.purchase

import android.view.View
import dralalio.launcher.R
import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.scrollbar.IconScrollItem
import dralalio.launcher.scrollbar.ScrollbarModel
import dralalio.launcher.scrollbar.SectionType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Collections

/**
 * The reorderable flag gates moveItem and reordering of selected rows, and singleSelection makes
 * setSelected replace the selection and ignore deselection.
 */
abstract class SelectItemsBase
    (ln: LauncherRoot,
    v: ActionType,
    list: List<AppInfo>,
    private val reorderable: Boolean,
    private val singleSelection: Boolean = false)
    : AsyncUpdateScreen(ln, v, arrayOf(4, 9)) {
    companion object
    private var listInitialized = false
    private var selectedOnly = false
    var scrollPosition = 0
        private set
    private val pinnedItems = list
    // ArrayList copies the incoming list, so edits to selectedItems leave pinnedItems, which keeps
    // the original list, unchanged.
    val selectedItems: MutableList<AppInfo> = ArrayList(list)
    private val includeUnselected = true

    private val extraItems : Array<StatefulItem> = arrayOf()

    private val doneAction = ActionItem(getContext(), R.drawable.ic_done_24dp)

    abstract fun updateItems(list: List<AppInfo>)

    open fun getExtraItems(): Array<StatefulItem> {
        return extraItems
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        updateItems(selectedItems)
    }

    open fun isSelectable(item: AppInfo) : Boolean {
        return true
    }

    // In single selection, selecting B while A is chosen clears the list and leaves only B.
    fun setSelected(item: AppInfo, selected: Boolean) {
        if (selected) {
            if(singleSelection) {
                selectedItems.clear()
            }

            if (!selectedItems.contains(item)) {
                selectedItems.add(item)
                launchUpdate()
            }
        } else {
            // A refresh is requested only when remove actually found the item, so a repeated
            // deselect does nothing.
            if(!singleSelection && selectedItems.remove(item)) {
                launchUpdate()
            }
        }
    }

    override fun getSelectionSummary(): SearchState {
        val size = selectedItems.size
        val text = getContext().resources.getQuantityString(R.plurals.select_apps, size, size)
        return SearchState(text)
    }

    override fun getDoneAction(): ActionItem {
        return doneAction
    }

    // The first call hands the selection to the subclass and reports no load needed, and later
    // calls defer to the base class.
    override fun needsLoad(): Boolean {
        if (!listInitialized) {
            listInitialized = true
            updateItems(selectedItems)
            return false
        }
        return super.needsLoad()
    }

    open fun getIncludeUnselected(): Boolean {
        return includeUnselected
    }

    open fun getSelectedOnly(): Boolean {
        return selectedOnly
    }

    // A move succeeds only when both rows are BaseListItem and both of their apps are in
    // selectedItems. For example, swapping shown rows 3 and 5 that hold selection entries 0 and 2
    // also swaps entries 0 and 2, so the selection order follows the display.
    override fun moveItem(from: Int, to: Int): Boolean {
        if(!reorderable) {
            return false
        }

        val fromItem = getItemList()[from] as? BaseListItem ?: return false
        val toItem = getItemList()[to] as? BaseListItem ?: return false

        val oldFrom = selectedItems.indexOf(fromItem.item)
        val oldTo = selectedItems.indexOf(toItem.item)

        val containsF = selectedItems.contains(fromItem.item)
        val containsT = selectedItems.contains(toItem.item)
        if(containsF && containsT) {
            Collections.swap(getItemList(), from, to)
            Collections.swap(selectedItems, oldFrom, oldTo)
            getStore().onItemMoved(from, to)
            updateItems(selectedItems)
            return true
        }
        return false
    }

    // The list is copied before sorting so the caller's list is untouched, and the sorted copy is
    // then passed to ItemLimiter.limit with 8.
    protected open fun sortItems(list: List<AppInfo>) : List<AppInfo> {
        val array = ArrayList(list)
        array.sortWith(ItemOrderComparator)
        return ItemLimiter.limit(array, 8)
    }

    private val selectedSection = IconScrollItem(
        getContext().getDrawable(R.drawable.ic_done_24dp)!!,
        ln.context.getString(R.string.section_current_selection),
        SectionType.SELECTED
    )
    private val suggestionsSection = IconScrollItem(
        getContext().getDrawable(R.drawable.ic_light_bulb_24dp)!!,
        ln.context.getString(R.string.add_favorites_suggestions_title),
        SectionType.SUGGESTIONS
    )

    // The selection is copied before switching to Dispatchers.Default, so the background build
    // reads a fixed snapshot while setSelected may keep editing selectedItems.
    override suspend fun updateHsiListAndScrollbarAsync() {
        val selected = ArrayList(selectedItems)
        val (model, scrollPosition) = withContext(Dispatchers.Default) {
            val displayableItems = if(getSelectedOnly()) {
                getLauncher().launcherModel.getVisiblePages()
            } else {
                getLauncher().launcherModel.getAllItems().filter {
                    isSelectable(it)
                }
            }

            // Pinned items are appended after the sorted displayable ones, and anything already
            // selected or not selectable is then dropped from the suggestions.
            val allItems = sortItems(displayableItems) + pinnedItems
            val suggestionItems = allItems.filter {
                isSelectable(it) && !selected.contains(it)
            }

            val itemCount = displayableItems.size + suggestionItems.size + 2
            val mdl = ScrollbarModel(getLauncher(), itemCount).run {
                addItem(FixedHeightRow(getLauncher(), getLauncher().layoutMetrics.getTopPadding()))
                for(item in getExtraItems()) {
                    addItem(item)
                }

                // Selected rows come first under selectedSection, and suggestion rows below always
                // pass false for reordering.
                for(item in selected) {
                    addItem(SelectableItem(
                        getLauncher(),
                        item,
                        this@SelectItemsBase,
                        true,
                        StyleFactoryHelper.getStyle(item),
                        selectedSection,
                        singleSelection,
                        reorderable
                    ))
                }

                for(item in suggestionItems) {
                    addItem(SelectableItem(
                        getLauncher(),
                        item,
                        this@SelectItemsBase,
                        false,
                        StyleFactoryHelper.getStyle(item),
                        suggestionsSection,
                        singleSelection,
                        false
                    ))
                }

                // Every displayable item is listed again here with its selected flag, so a
                // selected app also appears in this block.
                if(getIncludeUnselected()) {
                    for (item in displayableItems) {
                        addItem(SelectableItem(
                            getLauncher(),
                            item,
                            this@SelectItemsBase,
                            selected.contains(item),
                            singleSelection = singleSelection,
                            allowReorder = false
                        ))
                    }
                }
                this
            }
            // The scroll position handed back is the number of displayable items.
            Pair(mdl, displayableItems.size)
        }
        // The rows and section targets are installed only after withContext returns to the
        // caller's context.
        setItems(model.items)
        scrollTargets = model.sections

        this.scrollPosition = scrollPosition
    }
}
