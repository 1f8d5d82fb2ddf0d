/*
 * Inflates the badged tile layout for a tile view holder without attaching it to the parent, and
 * exposes the layout's badge image.
 */
package app.purchase

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import dralalio.launcher.R
import dralalio.launcher.core.LauncherRoot

open class BadgedTile(launcher: LauncherRoot, callbacks: HomeCallbacks, parent: ViewGroup)
    : TileAdapter.TileViewHolder(launcher, callbacks, LayoutInflater.from(parent.context).inflate(R.layout.home_tile_badged, parent, false)) {
    val badge: ImageView = itemView.findViewById(R.id.badge)
}
