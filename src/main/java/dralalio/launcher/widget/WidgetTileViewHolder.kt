package dralalio.launcher.widget

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.purchase.HomeCallbacks
import app.purchase.TileAdapter
import dralalio.launcher.R
import dralalio.launcher.core.LauncherRoot
import kotlinx.coroutines.Job

/**
 * Row of the widget list (view type 17): one app's widget preview with its label, the number of
 * widgets and the app's badge. WidgetSection loads the content in the background.
 */
class WidgetTileViewHolder(host: LauncherRoot, callbacks: HomeCallbacks, parent: ViewGroup) :
    TileAdapter.TileViewHolder(
        host,
        callbacks,
        LayoutInflater.from(parent.context).inflate(R.layout.home_tile_widget_preview, parent, false)
    ) {

    val previewView: ImageView = itemView.findViewById(R.id.widget_preview_image_view)
    private val titleView: TextView = itemView.findViewById(R.id.widget_preview_title_text_view)
    private val subtitleView: TextView = itemView.findViewById(R.id.widget_preview_subtitle_text_view)
    private val badgeView: ImageView = itemView.findViewById(R.id.widget_preview_badge_image_view)

    private var loadJob: Job? = null

    /**
     * Cancels the load of the previous binding and clears the row until the new content arrives.
     */
    fun startLoading() {
        loadJob?.cancel()
        loadJob = null
        titleView.text = null
        subtitleView.text = null
        previewView.setImageDrawable(null)
        badgeView.setImageDrawable(null)
    }

    fun setLoadJob(job: Job) {
        loadJob = job
    }

    fun setPreview(title: CharSequence, subtitle: CharSequence, icon: Drawable?, badge: Drawable?) {
        titleView.text = title
        subtitleView.text = subtitle
        previewView.setImageDrawable(icon)
        badgeView.setImageDrawable(badge)
    }
}
