package app.purchase

/** HomeScreen's name for a home row that shows one item (what the list providers build). */
typealias HomeInfoHsi = AlignedItem

/** HomeScreen's name for the media-player row. */
typealias MediaPlayerHsi = MediaHsi
