package app.purchase

/** The row keys of items, under the name the selection rows use. */
typealias AppItem = ItemLayout
