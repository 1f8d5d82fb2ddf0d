/*
 * Drives item selection for the add-actions screen over a FeedData's items. Chosen items are
 * written back into that source, an intent item for the shortcut is offered as an extra entry, and
 * each successful selection update is persisted with the shortcut.
 */
package app.purchase

import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.sesame.IntentItem
import dralalio.launcher.shortcut.ShortcutInfo3

class AddActionsSelector(
    launcherRoot: LauncherRoot,
    private val shortcut: ItemInfo,
    private val source: FeedData,
) : SelectItemsBase(launcherRoot, ActionType.ADD_ACTIONS, source.items, true) {

    override fun updateItems(items: List<ItemInfo>) {
        source.replaceItems(items)
        updateSelection()
    }

    override fun getExtraItems(): Array<StatefulItem> {
        val intent = launcher.shortcuts.findIntent(shortcut.model)
        val item = intent?.let { BaseListItem(launcher, 0, IntentItem(launcher, intent)) }
        // Returns an empty array when findIntent yields null.
        return listOfNotNull<StatefulItem>(item).toTypedArray()
    }

    override fun isSelectable(item: ItemInfo): Boolean {
        return when {
            // The shortcut cannot select itself, and folder shortcuts are never selectable.
            item == shortcut -> false
            item is ShortcutInfo3 && item.isFolder -> false
            else -> true
        }
    }

    override fun updateSelection(): Boolean {
        if (super.updateSelection()) {
            launcher.scrollBar.persist(shortcut, widgets.appTarget)
            return true
        }
        return false
    }
}
