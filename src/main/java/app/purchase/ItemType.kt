package app.purchase

/**
 * The kind of a list row: the search-result hints (which row takes the open hotkey, which is
 * recently installed or hidden) and notification rows.
 */
enum class ItemType {
    SE_HI_NONE,
    SE_HI_OPEN_HOTKEY,
    SE_HI_RECENTLY_INSTALLED,
    SE_HI_HIDDEN,
    NOTIFICATION
}
