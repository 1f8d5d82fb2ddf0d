package app.purchase

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * What a home-list view holder calls back into: TileAdapter passes itself, so clicks, long clicks,
 * swipe actions and icon toggles of a row reach the adapter, which finds the row's item.
 */
interface HomeCallbacks {
    fun attachClickListener(holder: TileAdapter.TileViewHolder, view: View)

    fun attachLongClickListener(holder: TileAdapter.TileViewHolder, view: View)

    fun onItemClick(holder: TileAdapter.TileViewHolder)

    fun onSwipeAction(holder: TileAdapter.TileViewHolder)

    fun onIconToggle(holder: TileAdapter.TileViewHolder, isChecked: Boolean)

    fun getItem(holder: RecyclerView.ViewHolder): StatefulItem?
}
