/*
 * Reads launcher state from the database once, in the constructor, through five accessors, and
 * keeps each result in a read-only field. The queries run on whichever thread constructs the
 * snapshot, and the fields are never reloaded afterwards.
 */
package dralalio.launcher.core

import app.purchase.AppSetting
import app.purchase.Feed
import app.purchase.PurchaseEntitlement
import dralalio.launcher.savesystem.Database
import dralalio.launcher.shortcut.ShortcutInfo2
import dralalio.launcher.widget.WidgetRecord

class LauncherSnapshot(
    val database: Database
) {

    val pageCount: Int
    val entries: Array<AppSetting>
    val shortcuts: List<ShortcutInfo2>
    val widgets: Array<WidgetRecord>
    val tiles: Array<Feed>
    val items: List<PurchaseEntitlement>

    init {
        // A null count from getCount becomes zero pages.
        pageCount = database.launcherDao().getCount() ?: 0
        entries = database.launcherDao().getEntries()
        shortcuts = database.shortcutDao().getDynamicShortcuts()
        widgets = database.entryRegistry().getEntries()
        tiles = database.changeNotifier().getFeedByType(0)
        items = database.purchaseDao().getAll()
    }
}
