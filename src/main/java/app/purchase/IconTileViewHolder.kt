package app.purchase

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import dralalio.launcher.R
import dralalio.launcher.core.LauncherRoot
import kotlinx.coroutines.Job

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
) : TileAdapter.TileViewHolder(host, callbacks, view, attach), iteminfo.ImageTarget {

    private val iconImageView: ImageView = view.findViewById(R.id.icon_image_view)

    fun getIconImageView(): ImageView {
        return iconImageView
    }

    fun isSwipeable(): Boolean {
        return swipeable
    }

    /** The row's label (R.id.header_text_view), for layouts that have one. */
    val labelView: TextView by lazy { itemView.findViewById<TextView>(R.id.header_text_view) }

    /** The load of this row's icon still running, if any. */
    private var job: Job? = null

    /**
     * True when the row already shows [drawable] (a null drawable is never shown).
     */
    fun hasIcon(drawable: Drawable?): Boolean {
        return drawable != null && iconImageView.drawable === drawable
    }

    /**
     * Starts tracking a new icon load; the row's previous load is cancelled, so only the newest
     * icon reaches a reused row.
     */
    fun setJob(job: Job) {
        this.job?.cancel()
        this.job = job
    }

    fun setIcon(drawable: Drawable?) {
        iconImageView.setImageDrawable(drawable)
    }

    /** The row as the target of its item's icon (AppInfo.setImageAsync). */
    override fun setImage(drawable: Drawable?) = setIcon(drawable)

    override fun addJob(job: Job) = setJob(job)

    override fun onImageLoaded(drawable: Drawable?) = setIcon(drawable)
}

/** The icon row under the name the custom-icon tiles use. */
typealias IconTileHolder = IconTileViewHolder
