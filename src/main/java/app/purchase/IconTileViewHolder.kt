package app.purchase

import android.view.View
import android.widget.ImageView
import dralalio.launcher.R
import dralalio.launcher.core.LauncherRoot

/**
 * Home-list row with an icon (R.id.icon_image_view). swipeable tells whether the row may be
 * swiped away.
 */
open class IconTileViewHolder(
    host: LauncherRoot,
    callbacks: HomeCallbacks,
    view: View,
    attach: Boolean = true,
    private val swipeable: Boolean = true
) : TileAdapter.TileViewHolder(host, callbacks, view, attach) {

    private val iconImageView: ImageView = view.findViewById(R.id.icon_image_view)

    fun getIconImageView(): ImageView {
        return iconImageView
    }

    fun isSwipeable(): Boolean {
        return swipeable
    }
}
