package app.purchase

/**
 * Ranks the apps entered at first start: apps placed on the previous launcher's home screen first,
 * in their order, then well-known apps, then the rest.
 */
typealias EntityMapper = ShortcutRanker
