package app.purchase

/**
 * A row with a checkbox (CheckedItem in the selection screens): it binds its checked state into
 * the holder's checkbox.
 */
interface CheckableItem {
    var isChecked: Boolean

    fun bindCheckbox(holder: TileAdapter.CheckableTileViewHolder)
}
