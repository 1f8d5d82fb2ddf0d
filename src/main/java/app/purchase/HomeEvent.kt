package app.purchase

/**
 * Events that other parts of the launcher post to the home activity (HomeEventDispatcher).
 */
enum class HomeEvent {
    SCROLL_TO_TOP,
    ENABLE_SCROLLING,
    DISABLE_SCROLLING,
    SCROLL_TO_ITEM,
    SCROLL_TO_ITEM_INFO,
    SCROLL_CANCEL,
    SCROLL_RECYCLER_VIEW_CANCEL,
    RELOAD,
    DESELECT_ALL,
    CANCEL_SELECTION,
    RESET_LIST_SCROLL,
    ATTACH_SCROLL_BAR,
    RECREATE_HOME_ACTIVITY,
    SHOW_STATUS_BAR,
    HIDE_STATUS_BAR,
    PEEK_STATUS_BAR,
    APPLY_FADE_COLOR,
    SET_TITLE,
    LAUNCH_SETTINGS,
    INSERT_SMART_REPLY,
    TAP_ON_WALLPAPER
}
