/*
 * Shows an onboarding overlay that fades in, then plays a grow-and-shrink animation on the right
 * handle and then on the left handle before calling dismissModel. The steps run in order inside
 * one coroutine launched from init, because each animation suspends until it ends. The content box
 * is padded by the window insets, and the side scrims get a gradient on light wallpapers. onRemove
 * fades the overlay out before detaching it.
 */
package app.purchase

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import dralalio.launcher.R
import dralalio.launcher.dialog.DelegatingAction
import dralalio.launcher.dialog.DialogHost
import dralalio.launcher.dialog.LayoutDialogController
import dralalio.launcher.ui.GradientDrawableCache
import dralalio.launcher.util.ViewUtils
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AlphabetOnboardingDialog(
    dialogHost: DialogHost,
    action: DelegatingAction
) : LayoutDialogController<DelegatingAction>(dialogHost, action), ViewTreeObserver.OnGlobalLayoutListener {
    val root: ViewGroup = inflateContent()

    init {
        root.listenWindowInsets { insets, rect, _ ->
            val v = root.findViewById<View>(R.id.system_window_box)
            // The top padding adds the system inset, the rect's top and the layout metrics' top
            // inset. For example, 24 + 0 + 48 gives 72 px. The left and right padding keep their
            // inflated values.
            val pt = insets.systemWindowInsetTop + rect.top + manager.scope.topInset
            val pb = insets.systemWindowInsetBottom + rect.bottom
            v.setPadding(v.paddingLeft, pt, v.paddingRight, pb)
        }

        val scrimLeft = root.findViewById<View>(R.id.scrim_view_left)
        val scrimRight = root.findViewById<View>(R.id.scrim_view_right)
        // The intense scrim gradients are applied only when the theme does not mark the wallpaper
        // as dark. Otherwise the scrim backgrounds stay as inflated.
        if (host.ui.getBoolean(R.attr.isOnWallpaperDark).not()) {
            val color = context.getColorCompat(R.color.scrim_intense)
            scrimLeft.background = GradientDrawableCache.getGradientDrawable(
                color,
                8,
                Gravity.LEFT
            )
            scrimRight.background = GradientDrawableCache.getGradientDrawable(
                color,
                8,
                Gravity.RIGHT
            )
        }

        root.viewTreeObserver.addOnGlobalLayoutListener { }

        root.alpha = 0f
        val handleLeft = root.findViewById<View>(R.id.handle_left)
        val handleRight = root.findViewById<View>(R.id.handle_right)
        // The handles are invisible rather than gone, so they keep their measured size, which
        // animateHandle reads to set its pivots.
        handleLeft.isInvisible = true
        handleRight.isInvisible = true

        // Fade the dialog in, then show the right handle and the left handle one after the other
        launch {
            ViewUtils.fadeInAnimator(root).awaitEndAction()
            delay(200L)

            handleRight.isVisible = true
            animateHandle(handleRight)

            handleLeft.isVisible = true
            animateHandle(handleLeft)

            // This line is reached only after both handle animations finish.
            dismissModel()
        }
    }

    fun onListenBackPress() = Unit

    /** Shown again while showing: it goes on as it is. */
    override fun onAlreadyShown() = Unit

    override fun onRemove() {
        // dismiss() has cancelled this controller's scope by now, so the fade-out runs in the root's.
        manager.launch {
            ViewUtils.fadeOutAnimator(root).awaitEndAction()
            host.container.removeView(root)
            super.onRemove()
        }
    }

    override fun onGlobalLayout() = Unit

    override val layoutResId get() = R.layout.dialog_alphabet_onboarding

    /**
     * The view grows from its top-centre with a bounce over 300 ms, then shrinks toward its
     * bottom-centre over 250 ms. The pivot X is half the width, so an 80 px view uses 40 px.
     */
    private suspend fun animateHandle(view: View) {
        view.scaleX = 0f
        view.scaleY = 0f
        view.pivotX = view.width / 2f
        view.pivotY = 0f
        view.animate().scaleX(1f).setInterpolator(ViewUtils.bounceInterpolator())
            .setDuration(300L).scaleY(1f).awaitEndAction()

        view.pivotY = view.height.toFloat()
        view.animate().scaleX(0f).scaleY(0f).setDuration(250L)
            .setInterpolator(ViewUtils.decelerateInterpolator()).awaitEndAction()
    }
}

/** The root's layout metrics: the insets the dialog pads by. */
private val dralalio.launcher.core.LauncherRoot.scope: LauncherLayoutMetrics
    get() = layoutMetrics
private val LauncherLayoutMetrics.topInset: Int
    get() = getTopInset()

/** A boolean theme attribute of the activity. */
private fun android.content.Context.getBoolean(attr: Int): Boolean = ThemeUtils.getBoolean(this, attr)
