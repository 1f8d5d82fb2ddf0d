package app.purchase

/**
 * The screen keys (AppEntry.getKey) go by both names: a screen's ActionType is its ItemSource.
 */
typealias ActionType = ItemSource
