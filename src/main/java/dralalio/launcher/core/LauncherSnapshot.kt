package dralalio.launcher.core

import app.purchase.AppSetting
import app.PurchaseRecord
import app.Tile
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
    val tiles: Array<Tile>
    val items: List<PurchaseRecord>

    init {
        // A missing page count becomes 0, so pageCount is never null.
        pageCount = database.layout.pageCount ?: 0
        entries = database.layout.entries
        shortcuts = database.itemStore.shortcutList
        widgets = database.widgetStore.widgets
        // Only the tiles for index 0 are captured.
        tiles = database.tileStore.getTiles(0)
        items = database.purchaseStore.purchases
    }
}
