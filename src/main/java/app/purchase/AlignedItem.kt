package app.purchase

import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.scrollbar.ScrollSection

/**
 * Alignment.NONE selects the layout without alignment; every other value uses
 * ItemLayout.withAlignment.
 */
open class AlignedItem(
    ln: LauncherRoot,
    index: Int,
    override val alignment: Alignment,
    override val span: Int,
    appInfo: AppInfo,
    section: ScrollSection = appInfo.sortKey
) : BaseListItem(
    ln,
    index,
    appInfo,
    if (alignment != Alignment.NONE) ItemLayout.withAlignment(appInfo) else ItemLayout.withoutAlignment(appInfo),
    section
), SortableHsi
