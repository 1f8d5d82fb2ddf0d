package app.purchase

/** TileAdapter's names for holders declared under other names (see TileAdapter.Companion.create). */

/** Type 2: the at-a-glance tile (ClockHsi rows). */
typealias NotificationHolder = AtAGlanceTile

/** Type 16: the secondary widget preview row (WidgetSecondaryPreviewHsi binds a TextDrawableItem). */
typealias WidgetPreviewViewHolder = TextDrawableItem

/** Type 25: the badged tile. */
typealias SidebarItemContainer = BadgedTile

/** AllAppsScreen's name for a plain item row (view type 0, the icon tile). */
typealias ItemWrapper = BaseListItem

/** HomeScreenController's name for a row that shows one item, which it opens (app). */
typealias InfoHsiInterface = BaseListItem

val BaseListItem.app: AppInfo
    get() = info
