package app.purchase

import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.scrollbar.ScrollSection

/**
 * The header row (view type 8, TileAdapter.HeaderTileViewHolder) that opens a scrollbar section
 * in a list; it shows the section's title and belongs to that section.
 */
class SectionHeaderItem(
    launcher: LauncherRoot,
    private val section: ScrollSection
) : StatefulItem(launcher, 8) {

    override fun onShow(holder: TileAdapter.TileViewHolder) {
        (holder as TileAdapter.HeaderTileViewHolder).getHeaderText().text = section.title
    }

    override fun defaultScrollbar(): ScrollSection = section
}
