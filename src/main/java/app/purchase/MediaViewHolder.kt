package app.purchase

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import dralalio.launcher.R
import dralalio.launcher.core.LauncherRoot
import kotlinx.coroutines.Job

/**
 * The home list's media player row (TileAdapter view type 6, MediaHsi): the session's title and
 * subtitle, its artwork, and the previous, play/pause and next buttons, whose clicks go to the
 * row (MediaHsi.onBind).
 */
class MediaViewHolder(host: LauncherRoot, callbacks: HomeCallbacks, parent: ViewGroup) :
    TileAdapter.TileViewHolder(
        host,
        callbacks,
        LayoutInflater.from(parent.context).inflate(R.layout.home_tile_media_player, parent, false)
    ) {

    val titleView: TextView = itemView.findViewById(R.id.title_text)
    val subtitleView: TextView = itemView.findViewById(R.id.subtitle_text)
    val playButton: ImageView = itemView.findViewById(R.id.action_play)
    val playIcon: Drawable = host.context.getDrawable(R.drawable.ic_play_24dp)!!
    val pauseIcon: Drawable = host.context.getDrawable(R.drawable.ic_pause_24dp)!!
    private val artworkView: ImageView = itemView.findViewById(R.id.artwork)

    /** The artwork load of the row bound now; binding again cancels it. */
    private var job: Job? = null

    init {
        callbacks.attachClickListener(this, playButton)
        callbacks.attachClickListener(this, itemView.findViewById(R.id.action_skip_prev))
        callbacks.attachClickListener(this, itemView.findViewById(R.id.action_skip_next))
    }

    fun showArtwork(drawable: Drawable) {
        attachJob(null)
        artworkView.alpha = 1f
        artworkView.setImageDrawable(drawable)
    }

    /** Artwork that finished loading fades in. */
    fun showLoadedArtwork(drawable: Drawable) {
        artworkView.alpha = 0f
        artworkView.setImageDrawable(drawable)
        artworkView.animate().alpha(1f)
    }

    fun attachJob(job: Job?) {
        this.job?.cancel()
        this.job = job
    }
}
