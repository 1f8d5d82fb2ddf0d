package app.purchase

import dralalio.launcher.core.LauncherRoot

/**
 * A list row of kind `ITEM_INFO` at a fixed slot with depth 0. For diffing, rows with the same
 * kind and slot count as the same content.
 */
class InfoItem(
    launcher: LauncherRoot,
    item: ItemInfo,
    private val slotIndex: Int
): BaseListItem(launcher, 9, item), SlotItem {

    override fun getSlotIndex(): Int {
        return slotIndex
    }

    override fun getKind(): ItemKind {
        return ItemKind.ITEM_INFO
    }

    /**
     * Any `SlotItem` of the same kind and slot index matches, even if its item info differs.
     */
    override fun isSameContent(other: StatefulItem): Boolean {
        if (this === other) return true

        if (other !is SlotItem) return false
        if (other.getKind() != getKind()) return false
        if (other.getSlotIndex() != getSlotIndex()) return false

        return true
    }

    override fun isSameObject(other: StatefulItem): Boolean {
        if (this === other) return true
        return false
    }

    override fun getDepth() = 0
}
