/*
 * Inflates a settings page into a shared container, binds a preference adapter to its
 * RecyclerView, and moves between nested preference screens through the view model. Selecting a
 * child builds a ChildEntry linked to the current entry, and openPending follows that link back to
 * the parent. The list is offset below the toolbar background right away if it is already laid
 * out, or else once by LayoutChangeListener. animateIn fades the page in, and animateOut stops
 * selections, fades the page out and removes it from the container.
 */
package app.purchase

import android.animation.AnimatorInflater
import android.content.Context
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.settings.SettingsViewModelOwner
import dralalio.launcher.ui.MotionLayoutRubberBandChild
import dralalio.launcher.ui.RubberBandLayout
import dralalio.launcher.util.Interpolators
import de.Maxr1998.modernpreferences.PreferenceScreen

open class SettingsScreen(
    /** Owner providing access to shared resources */
    protected val settings: SettingsViewModelOwner,

    /** The child data of this screen */
    private val entry: ChildEntry,

    /** Resource providing layout for this screen */
    private val layoutRes: Int = R.layout.settings_screen_default,

    hideLogo: Boolean = false
) : PreferenceViewHolder.OnChildSelectedListener {

    /**
     * Links a keyed screen view and its preference screen to the entry that opened it; a null
     * parent marks the top of the chain, where openPending returns false.
     */
    class ChildEntry(val view: KeyedPreferenceScreen, val child: PreferenceScreen, val parentEntry: ChildEntry? = null)

    protected val screen: LauncherRoot = settings.component
    private val context: Context = screen.context

    private val contentContainer = settings.container
    protected val rootView: ViewGroup
    private val adapter: PreferenceViewHolder
    private val recyclerView: RecyclerView

    protected open val toolbarBackground: View? get() = rootView.findViewById<View>(R.id.toolbar_background)

    init {
        val inflater = settings.ui.layoutInflater

        // attachToRoot is false, so the container only supplies layout params and the view is
        // added on the next line; animateOut later removes this same view.
        val inflatedView = inflater.inflate(layoutRes, contentContainer, false)
        contentContainer.addView(inflatedView)

        rootView = inflatedView as ViewGroup

        adapter = PreferenceViewHolder().apply {
            setChild(entry.child)
            setItemSelectAnimator(AnimatorInflater.loadStateListAnimator(context, R.animator.selection_scale_down))
            setOnChildSelectedListener(this@SettingsScreen)
        }

        with(rootView.findViewById<RecyclerView>(R.id.recycler_view)) {
            setLayoutManager(LinearLayoutManager(context))
            setAdapter(this@SettingsScreen.adapter)

            // The toolbar height is only valid after layout, so otherwise the same offset is
            // deferred to a one-shot listener.
            if (isLaidOut && !isLayoutRequested) {
                toolbarBackground?.let { toolbarBg ->
                    val bgHeight = toolbarBg.height

                    // Clipping starts halfway down the toolbar background, so rows scrolled upward
                    // vanish under its lower half; a height of 120 clips from y 60, with no bottom
                    // limit.
                    clipBounds = Rect(0, (bgHeight / 2f).toInt(), width, Int.MAX_VALUE)

                    // Adds the toolbar height to the existing top padding, so 16 plus 120 gives
                    // 136 and the first row starts below the toolbar.
                    val paddingVertical = paddingTop + bgHeight
                    setPadding(paddingLeft, paddingVertical, paddingRight, paddingBottom)

                    scrollToPosition(0)
                }
            } else {
                this.addOnLayoutChangeListener(LayoutChangeListener(this, this@SettingsScreen))
            }

            recyclerView = this
        }

        rootView.findViewById<View?>(R.id.niagara_logo)?.run { isVisible = !hideLogo }

        with(rootView.findViewById<TextView>(R.id.header_text_view)) {
            val header = adapter.header
            // A titleRes of -1 falls back to titleText, and a header with neither throws during
            // construction.
            text = if (header.titleRes != -1) context.getString(header.titleRes)
                   else if (header.titleText.isNotEmpty()) header.titleText
                   else throw IllegalStateException()
        }

        rootView.findViewById<MotionLayoutRubberBandChild>(R.id.motion_layout).apply {
            // Only the top padding follows the system window top inset; the other paddings are
            // kept.
            listenWindowInsets { insets, _, _ ->
                setPadding(paddingLeft, insets.systemWindowInsetTop, paddingRight, paddingBottom)
            }

            rubberBandLayout = rootView.findViewById<RubberBandLayout>(R.id.rubber_band_layout)
        }
    }

    /**
     * Navigates up to the parent entry if there is one. Returns whether it did.
     */
    open fun openPending(): Boolean {
        entry.parentEntry?.let { parentEntry ->
            settings.viewModel.onSelected(parentEntry)
            return true
        } ?: return false
    }

    open fun onDismiss() {
        entry.view.onResume()
    }

    fun animateIn() {
        rootView.run {
            alpha = 0f
            // Starts at about 93% scale and transparent, then after 175 ms grows to full size over
            // 175 ms, drawn in a hardware layer.
            scaleX = 0.9345794f
            scaleY = 0.9345794f
            animate().alpha(1f).scaleX(1f).scaleY(1f).setStartDelay(175).setDuration(175).setInterpolator(Interpolators.enterInterpolator()).withLayer()
        }
    }

    override fun onChildSelected(child: PreferenceScreen): Boolean {
        // A child with no matching keyed view is logged and not opened; in both cases the method
        // returns false.
        val childView = entry.view.findChild(child.key)

        if (childView == null) {
            ErrorLogger.logException(IllegalStateException("Children ${child.key} not found in parent ${entry.child.key}"), null)
            return false
        }

        // The new entry keeps this one as its parent, which openPending uses to navigate back.
        settings.viewModel.onSelected(ChildEntry(childView, child, entry))
        return false
    }

    open fun animateOut() {
        // Clearing the listener first keeps taps during the exit animation from opening another
        // screen.
        adapter.setOnChildSelectedListener(null)
        rootView.animate().scaleX(0.9345794f).scaleY(0.9345794f).alpha(0f).setDuration(175).setInterpolator(Interpolators.exitInterpolator()).setStartDelay(0).withEndAction {
            // The adapter is cleared and the view removed only once the fade ends, so the
            // animation stays visible.
            recyclerView.adapter = null
            contentContainer.removeView(rootView)
        }
    }

    companion object

    protected class LayoutChangeListener(val recyclerView: RecyclerView, val screen: SettingsScreen) : View.OnLayoutChangeListener {

        override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
            // Removes itself first so the offset is applied once; later layouts would otherwise
            // keep adding the toolbar height to the top padding.
            recyclerView.removeOnLayoutChangeListener(this)

            val toolbarBg = screen.toolbarBackground ?: return
            val bgHeight = toolbarBg.height

            recyclerView.clipBounds = Rect(0, (bgHeight / 2f).toInt(), recyclerView.width, Int.MAX_VALUE)

            val paddingVertical = recyclerView.paddingTop + bgHeight
            recyclerView.setPadding(recyclerView.paddingLeft, paddingVertical, recyclerView.paddingRight, recyclerView.paddingBottom)

            recyclerView.scrollToPosition(0)
        }
    }
}
