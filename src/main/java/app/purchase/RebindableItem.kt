package app.purchase

/**
 * A home-list item that can rebind its row in place; TileAdapter calls it on payload 2.
 */
interface RebindableItem {
    fun bindItem(holder: TileAdapter.TileViewHolder)
}
