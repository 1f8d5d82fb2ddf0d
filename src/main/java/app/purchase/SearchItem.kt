package app.purchase

import android.view.View
import android.widget.TextView
import dralalio.launcher.R
import dralalio.launcher.core.LauncherRoot

/**
 * A row of the search results: the item's icon and title; a tap opens the item. [hint] tells the
 * row's place among the results: the row the open hotkey starts, a recently installed app, a
 * hidden app, or none.
 */
class SearchItem(launcher: LauncherRoot, info: AppInfo, val hint: ItemType) : BaseListItem(launcher, 0, info) {

    override fun onBindItem(holder: TileAdapter.TileViewHolder) {
        super.onBindItem(holder)
        holder.itemView.findViewById<TextView>(R.id.header_text_view)?.text = info.getTitle()
    }

    override fun onBind(holder: TileAdapter.TileViewHolder, source: View) {
        info.open(getLauncher(), source, this)
    }
}
