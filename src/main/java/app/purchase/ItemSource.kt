package app.purchase

/**
 * The key of a list screen (AppEntry.getKey): which screen, selector or preview a list of items
 * belongs to. ActionType is the same type under its other name.
 */
enum class ItemSource {
    HOME,
    ALL,
    SEARCH,
    CONTEXTUAL,
    BLACKLIST,
    BLACKLIST_ADD,
    ADD_TO_FAVORITES,
    ADD_ACTIONS,
    CUSTOM_ICON,
    CUSTOM_ICON_SEARCH,
    SHORTCUT_PREVIEW,
    WIDGET_PREVIEW,
    WIDGET_PREVIEW_SECONDARY,
    /** The entry the home screen controller starts on, before any real screen is shown. */
    DEFAULT
}
