/*
 * A list entry for an app that, when tapped, passes its item to the root's shortcut handler,
 * refreshes the home screen and reports the click as handled.
 */
package dralalio.launcher.shortcut

import android.view.View
import common.AppInfo
import app.purchase.BaseListItem
import app.purchase.TileAdapter
import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.scrollbar.ScrollSection

class ShortcutListItem(root: LauncherRoot, appInfo: AppInfo, section: ScrollSection)
    : BaseListItem(root, 0, appInfo, section = section)
{
    override fun onClick(itemHolder: TileAdapter.TileViewHolder, view: View): Boolean {
        root.shortcuts.handleShortcutClick(item)
        root.homeScreen.refresh()
        return true
    }
}
