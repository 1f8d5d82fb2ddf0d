/*
 * Filters feed events by id hash: a null array of allowed ids accepts every id. Each of the three
 * change callbacks passes only the hash on to onItem.
 */
package app.purchase

abstract class IdFilterListener(private val allowedIds: Array<Int>?) : FeedListener {
    override fun accepts(idHash: Int): Boolean {
        return if (allowedIds != null) allowedIds.contains(idHash) else true
    }

    /**
     * True only for a non-null, empty array, which accepts nothing; a null array is never empty.
     */
    val isEmpty: Boolean
        get() = allowedIds != null && allowedIds.isEmpty()

    override fun onItemsChanged(idHash: Int, itemsToAdd: List<AppInfo>, itemsToRemove: List<AppInfo>, replaceInPlace: Collection<AppInfo>, modifiedItems: Collection<AppInfo>) {
        onItem(idHash)
    }

    override fun onItemRemoved(idHash: Int, data: AppInfo) {
        onItem(idHash)
    }

    override fun onItemInserted(idHash: Int, data: AppInfo) {
        onItem(idHash)
    }

    open fun onItem(idHash: Int) {

    }
}
