package app.purchase

/** HomeScreen's name for its music-app suggestions provider. */
typealias AppsHsiProvider = b.MediaSuggestionsProvider

/** HomeScreen's names for the ListProvider calls. */
fun ListProvider.items(): List<AppInfo> = getItems()

fun ListProvider.createHsi(item: AppInfo): AlignedItem? = createItem(item)

fun ListProvider.onItemsUpdated(items: List<AppInfo>) = onItemsLoaded(items)
