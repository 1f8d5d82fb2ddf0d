package app.purchase

/**
 * Told about the changes of the feeds it accepts; idHash is the feed id.
 */
interface FeedListener {
    fun accepts(idHash: Int): Boolean

    fun onItemsChanged(
        idHash: Int,
        itemsToAdd: List<AppInfo>,
        itemsToRemove: List<AppInfo>,
        replaceInPlace: Collection<AppInfo>,
        modifiedItems: Collection<AppInfo>
    )

    fun onItemRemoved(idHash: Int, data: AppInfo)

    fun onItemInserted(idHash: Int, data: AppInfo)
}
