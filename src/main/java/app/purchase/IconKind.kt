package app.purchase

/**
 * The kind of icon an icon refresh is asked for; UNKNOWN refreshes whatever kind an item has.
 */
enum class IconKind {
    UNKNOWN
}
