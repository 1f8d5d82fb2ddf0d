package app.purchase

import android.graphics.drawable.Drawable
import android.view.View
import dralalio.launcher.core.LauncherRoot

/**
 * A card row of the home list (an info tile: icon, title and an action text): [capabilities] is
 * its view type, [style] its key. It sorts among the home rows by its kind ([style] property)
 * and, within the kind, by [modeIndex].
 */
abstract class BaseChoiceItem(
    protected val host: LauncherRoot,
    capabilities: Int,
    style: Long,
    val title: CharSequence,
    val drawable: Drawable?
) : StatefulItem(host, capabilities, style), SortableHsi {

    /** The row kind the home list sorts by. */
    abstract val style: Alignment

    /** The order within the kind. */
    open val modeIndex: Int
        get() = 0

    override fun getAlignment(): Alignment = style

    override fun getPosition2(): Int = modeIndex

    override fun onShow(holder: TileAdapter.TileViewHolder) {
        bindTitle(holder)
    }

    /** Puts the title and the icon into an info tile. */
    open fun bindTitle(holder: TileAdapter.TileViewHolder) {
        if (holder is TileAdapter.InfoTileViewHolder) {
            holder.getTitleText().text = title
            holder.getIconImage().setImageDrawable(drawable)
            holder.getIconFrame().visibility = if (drawable != null) View.VISIBLE else View.GONE
        }
    }
}
