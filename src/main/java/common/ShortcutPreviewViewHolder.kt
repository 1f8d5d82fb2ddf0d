package common

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.TextView
import app.purchase.HomeCallbacks
import app.purchase.IconTileViewHolder
import dralalio.launcher.R
import dralalio.launcher.core.LauncherRoot
import kotlinx.coroutines.Job

/**
 * The header row of an app on the "Add shortcut" screen (TileAdapter view type 24, layout
 * home_tile_shortcut_preview_header): the app's label and its icon, which loads after binding.
 */
class ShortcutPreviewViewHolder(
    host: LauncherRoot,
    callbacks: HomeCallbacks,
    view: View
) : IconTileViewHolder(host, callbacks, view, swipeable = false) {

    val titleView: TextView = view.findViewById(R.id.header_text_view)

    /**
     * The icon load of the row's current item; a new load cancels the one of the item bound before.
     */
    var iconJob: Job? = null
        set(value) {
            field?.cancel()
            field = value
        }

}
