package app.purchase

/**
 * A home-list item whose row has a compound button; TileAdapter rebinds just that button on
 * payload 1.
 */
interface ExpandableItem {
    fun bindCompoundButton(holder: TileAdapter.CheckableTileViewHolder)
}
