package common

/**
 * The activity a shortcut is pinned for; its stored sort order is looked up first.
 */
typealias LaunchTarget = app.purchase.ComponentKey
