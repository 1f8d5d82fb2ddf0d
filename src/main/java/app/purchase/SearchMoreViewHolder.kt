package app.purchase

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import dralalio.launcher.R
import dralalio.launcher.core.LauncherRoot

/**
 * The holder of view type 22, the "search more apps" row: a title, a subtitle and an icon.
 */
class SearchMoreViewHolder(
    host: LauncherRoot,
    callbacks: HomeCallbacks,
    parent: ViewGroup,
    attach: Boolean
) : TileAdapter.TileViewHolder(
    host,
    callbacks,
    LayoutInflater.from(parent.context).inflate(R.layout.home_tile_search_more, parent, false),
    attach
) {
    val titleView: TextView = itemView.findViewById(R.id.title_text_view)
    val subtitleView: TextView = itemView.findViewById(R.id.subtitle_text_view)
    val iconView: ImageView = itemView.findViewById(R.id.icon_image_view)
}
