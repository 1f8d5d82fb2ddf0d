package app.purchase

import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.scrollbar.ScrollSection

/**
 * Alignment.NONE selects the layout without alignment; every other value uses
 * ItemLayout.withAlignment.
 */
open class AlignedItem(
    ln: LauncherRoot,
    private val index: Int,
    private val alignment: Alignment,
    override val span: Int,
    appInfo: AppInfo,
    section: ScrollSection = appInfo.sortKey,
    viewType: Int = 0
) : BaseListItem(
    ln,
    viewType,
    appInfo,
    if (alignment != Alignment.NONE) ItemLayout.withAlignment(appInfo) else ItemLayout.withoutAlignment(appInfo),
    section
), SortableHsi {

    override fun getAlignment(): Alignment = alignment

    /** The row's position among the rows of its kind (its provider's index for the item). */
    override fun getPosition2(): Int = index
}
