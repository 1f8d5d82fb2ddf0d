/*
 * Backs a home-screen tile for one active media session. It shows the session's title, subtitle,
 * play/pause state and artwork, and sends button taps to the session's transport controls. Artwork
 * comes first from the session metadata bitmap, then from the notification's large icon loaded on
 * Dispatchers.Default, then from a placeholder tinted with the wallpaper palette. The init block
 * registers a MediaController callback and a forever palette observer, and release must undo both.
 * State changes are reported to the swipe controller through notifyArtworkChanged.
 */
package app.purchase

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.media.MediaDescription
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.PlaybackState
import android.view.View
import android.view.ViewConfiguration
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce
import androidx.lifecycle.Observer
import dralalio.launcher.R
import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.notification.ActiveMediaTracker
import dralalio.launcher.notification.NotificationItem
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.ViewUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MediaHsi(ln: LauncherRoot, selection: ActiveMediaTracker.Selection) :
        StatefulItem(ln, 6), GridItem, SortableHsi, Observer<WallpaperPalette> {

    private val controller = selection.controller

    val sessionId = selection.index

    private val transportControls = controller.transportControls

    private var mediaNotification = selection.notification
    val packageName: String
        get() = controller.packageName

    override fun getAlignment() = type2
    /**
     * The type follows the current notification, so it can change after setMediaNotification swaps
     * the notification.
     */
    override fun getType() = if (mediaNotification.isClearable) 3 else 0

    private var currentDescription = controller.metadata?.description
    /**
     * Metadata artwork takes priority over the notification icon everywhere below, and it is
     * rebuilt only on metadata changes.
     */
    private var artworkDrawable: Drawable? = createArtwork(currentDescription)

    override val colorIndexValue: Int = 0

    /**
     * Both velocities are negative. For example, with a scaled minimum fling velocity of 100 px/s,
     * maxFling is -500 and minFling is -5.
     */
    private val maxFling = -ViewConfiguration.get(ln.context).scaledMinimumFlingVelocity * 5f
    private val minFling = -ViewConfiguration.get(ln.context).scaledMinimumFlingVelocity * 0.05f
    /**
     * The spring rests at scale 1, and its 0.6 damping ratio allows a small overshoot when the
     * play button is tapped.
     */
    private val playSpring = SpringForce(1f).apply {
        setDampingRatio(0.6f)
        setStiffness(400f)
    }
    private val skipSpring = SpringForce(0f).apply {
        setDampingRatio(SpringForce.DAMPING_RATIO_LOW_BOUNCY)
        setStiffness(SpringForce.STIFFNESS_LOW)
    }

    private val type2 = Alignment.MUSIC_PLAYER

    private val controllerCallback = object : MediaController.Callback() {

        // This reads controller.metadata instead of the argument. It rebuilds the artwork and
        // reports the change with added set to false.
        override fun onMetadataChanged(metadata: MediaMetadata?) {
            currentDescription = controller.metadata?.description
            artworkDrawable = createArtwork(currentDescription)
            notifyArtworkChanged(false)
        }

        override fun onPlaybackStateChanged(state: PlaybackState?) {
            if (state != null) {
                updatePlaybackState(state, true)
            }
        }
    }

    /**
     * Null means the state is not yet known. The first setPlaying call always stores its value,
     * and onShow shows the pause icon only when this is exactly true.
     */
    private var isPlaying: Boolean? = null
    private var artwork: Drawable? = null
    private var artworkJob: Job? = null
    /**
     * This is true while the notification has a large icon that has not been loaded yet, so
     * applyArtwork must start a load.
     */
    private var artworkPending = false
    private var placeholderArtwork: Drawable? = null

    /**
     * This block runs after every property initializer above, so isPlaying and the artwork fields
     * are set before the first playback state is applied.
     */
    init {
        controller.playbackState?.let {
            // Passing false here stores the initial state without notifying the swipe controller
            // during construction.
            updatePlaybackState(it, false)
        }
        controller.registerCallback(controllerCallback)
        ln.themeProvider.palette.observeForever(this)
        artworkPending = mediaNotification.hasLargeIcon()
    }

    /**
     * The placeholder is cached until onChanged clears it, and it is tinted with the palette's
     * title text color and primary color.
     */
    private fun getPlaceholderArtwork(): Drawable {
        return placeholderArtwork ?: context.getDrawable(R.drawable.ic_music_note_24dp).let { icon ->
            val palette = launcher.themeProvider.palette.value as WallpaperPalette
            ColoredIconDrawable(icon, palette.titleTextColor, palette.primaryColor, 0.5f)
                    .also { placeholderArtwork = it }
        }
    }

    /**
     * For example, STATE_PAUSED calls setPlaying(false), while STATE_BUFFERING changes nothing, so
     * the pause icon stays up while a playing track buffers.
     */
    private fun updatePlaybackState(state: PlaybackState, animate: Boolean) {
        // Buffering keeps the current play/pause state
        val playbackState = state.state
        if (playbackState != PlaybackState.STATE_BUFFERING) {
            setPlaying(playbackState == PlaybackState.STATE_PLAYING, animate)
        }
    }

    private fun setPlaying(playing: Boolean, animate: Boolean) {
        // Only a real change notifies, and only when animate is true, which marks the report with
        // added set to true.
        if (isPlaying != playing) {
            isPlaying = playing
            if (animate) {
                notifyArtworkChanged(true)
            }
        }
    }

    private fun applyArtwork(holder: MediaViewHolder) {
        if (artworkDrawable != null) {
            holder.showArtwork(artworkDrawable!!)
        } else {
            if (!artworkPending) {
                holder.showArtwork(artwork ?: getPlaceholderArtwork())
            } else {
                // The notification is captured before switching dispatchers, so a later
                // setMediaNotification cannot change which icon this load reads.
                holder.attachJob(launcher.launch {
                    val notification = mediaNotification
                    val loaded = withContext(Dispatchers.Default) {
                        loadArtwork(notification)
                    }
                    // A cancelled job drops its result and leaves artworkPending set. After
                    // loading, metadata artwork is checked again in case it arrived while the load
                    // ran.
                    if (isActive) {
                        artwork = loaded
                        artworkPending = false
                        artworkJob = null
                        holder.showLoadedArtwork(artworkDrawable ?: artwork ?:
                                getPlaceholderArtwork())
                    }
                }.also { artworkJob = it })
            }
        }
    }

    /**
     * When metadata artwork exists the notification icon is never shown, so only the stored
     * notification is updated. Otherwise any running load is cancelled and the pending flag is
     * recomputed.
     */
    fun setMediaNotification(notification: NotificationItem) {
        mediaNotification = notification
        if (artworkDrawable != null) {
            return
        }
        artworkJob?.cancel()
        artworkPending = mediaNotification.hasLargeIcon()
        if (artworkPending) {
            notifyArtworkChanged(false)
        } else {
            // With no new icon, the old loaded icon is cleared so that applyArtwork falls back to
            // the placeholder.
            if (artwork != null) {
                artwork = null
                notifyArtworkChanged(false)
            }
        }
    }

    /** The notification's large icon, loaded off the main thread (applyArtwork). */
    private fun loadArtwork(notification: NotificationItem): Drawable? =
            notification.getLargeIconDrawable()

    /**
     * This returns null when there is no description or no icon bitmap, which leaves the
     * notification and placeholder fallbacks to applyArtwork.
     */
    private fun createArtwork(description: MediaDescription?): BitmapDrawable? {
        return if (description == null) null else description.iconBitmap?.let {
            BitmapDrawable(context.resources, it)
        }
    }

    override fun onShow(holder: TileAdapter.TileViewHolder) {
        // Any other holder type throws IllegalArgumentException.
        require(holder is MediaViewHolder)
        holder.titleView.text = currentDescription?.title
        holder.subtitleView.text = currentDescription?.subtitle
        holder.playButton.setImageDrawable(
                if (isPlaying == true) holder.pauseIcon else holder.playIcon
        )
        applyArtwork(holder)
    }

    override fun onBind(holder: TileAdapter.TileViewHolder, view: View) {
        when (view.id) {
            R.id.action_play -> {
                // An unknown state (null) sends play.
                if (isPlaying == true) {
                    transportControls.pause()
                } else {
                    transportControls.play()
                }
                // The button already sits at scale 1, so the small negative start velocity gives a
                // brief dip and spring back.
                SpringAnimation(view, DynamicAnimation.SCALE_X).setSpring(playSpring)
                        .setStartVelocity(minFling).animateToFinalPosition(1f)
                SpringAnimation(view, DynamicAnimation.SCALE_Y).setSpring(playSpring)
                        .setStartVelocity(minFling).animateToFinalPosition(1f)
            }
            R.id.action_skip_next, R.id.action_skip_prev -> {
                // In right-to-left layouts the buttons swap meaning. For example, the next button
                // gives true xor true = false, so it skips to the previous track.
                val fwd = (view.id == R.id.action_skip_next) xor ViewUtil.isRtl
                if (fwd) {
                    transportControls.skipToNext()
                } else {
                    transportControls.skipToPrevious()
                }
                // Forward uses -maxFling, a positive velocity, and backward uses a negative one,
                // so the tile is kicked sideways and springs back to 0.
                SpringAnimation(holder.itemView, DynamicAnimation.TRANSLATION_X)
                        .setSpring(skipSpring)
                        .setStartVelocity(if (fwd) -maxFling else maxFling)
                        .animateToFinalPosition(0f)
            }
            else -> openPlayer(view)
        }
    }

    /**
     * This tries the notification's content first, then the session activity, then the package's
     * launcher activity.
     */
    private fun openPlayer(view: View) {
        if (mediaNotification.launchContent(launcher, view)) {
            return
        }
        if (LauncherUtil.sendPendingIntent(context,
                        controller.sessionActivity, null, view)) {
            return
        }
        LauncherUtil.startActivityFromView(context,
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                        .setPackage(controller.packageName), view)
    }

    /**
     * This must be called when the tile is dropped, or the forever observer and the controller
     * callback keep the item referenced.
     */
    fun release() {
        controller.unregisterCallback(controllerCallback)
        launcher.themeProvider.palette.removeObserver(this)
    }

    override fun onPageChanged(oldPos: Int, newPos: Int) {
        // The default page-change handling runs only when the notification listener reports false.
        if (!mediaNotification.notifyListener(launcher, false)) {
            super.onPageChanged(oldPos, newPos)
        }
    }

    override fun onChanged(theme: WallpaperPalette) {
        // The cached placeholder holds the old palette colors, so it is cleared and rebuilt on the
        // next use.
        placeholderArtwork = null
        notifyArtworkChanged(false)
    }

    private fun notifyArtworkChanged(added: Boolean) {
        launcher.homeScreen.swipeController.notifyMediaPlayerChanged(this, added)
    }

    override fun toString() = "AALuxRyTfOAmfV0HaoVaam6CzuU"

    companion object
}
