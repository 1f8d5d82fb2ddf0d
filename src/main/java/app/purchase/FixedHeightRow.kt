package app.purchase

/**
 * A row of a fixed height (the list's top padding, the clock row): HeaderItem under the name its
 * callers use.
 */
typealias FixedHeightRow = HeaderItem
