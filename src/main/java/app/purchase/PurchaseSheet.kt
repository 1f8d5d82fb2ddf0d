/*
 * Provides a base for purchase sheets shown in a dialog host's container. The layout is inflated,
 * added invisibly and given bottom padding from the window insets. After the first layout pass
 * gives the sheet a height, it springs up from below the container, the host is told that height,
 * and the highlighted button's elevation may start oscillating. destroyAndWaitForAnimation slides
 * the sheet back down, waits for the spring to end, and only then removes the view.
 */
package app.purchase

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce
import dralalio.launcher.R
import dralalio.launcher.dialog.DialogHost
import dralalio.launcher.ui.BaseActivity
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.ViewUtils
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Base class for sheets managed by [PurchaseView]. Handles inflation, layout,
 * window inset handling, and animated show/dismiss.
 */
internal abstract class PurchaseSheet(
  private val host: PurchaseView,
  layoutRes: Int = R.layout.purchase_sheet_status,
) : LauncherLayoutMetrics.LayoutListener, ViewTreeObserver.OnGlobalLayoutListener {

  protected val activity: BaseActivity = host.ui
  protected val context = activity as Context
  protected val viewModel: PurchaseUiHelper = host.uiHelper
  protected val purchaseState: PurchaseModel = viewModel.getBillingRepository()

  private val container = (context as DialogHost).container

  protected val sheetView = (context as Activity).layoutInflater
    .inflate(layoutRes, container, false) as ViewGroup

  // Common views, may be null if not present in the layout
  protected val headerTextView: TextView? = sheetView.findViewById(R.id.header_text_view)
  protected val primaryButton: TextView? = sheetView.findViewById(R.id.button_primary)
  protected val secondaryButton: TextView? = sheetView.findViewById(R.id.button_secondary)

  protected val progressText
    by LauncherUtil.lazyNone { sheetView.findViewById<TextView>(R.id.progress_text) }
  protected val progressCircle
    by LauncherUtil.lazyNone { sheetView.findViewById<View>(R.id.progress_circle) }

  protected open var highlightedButton: TextView? = null

  private val slideAnimator = SpringAnimation(
    sheetView as View,
    DynamicAnimation.Y
  ).apply { applySpringAnimation(150f) }
  private var highlightAnimator: SpringAnimation? = null

  init {
    container.addView(sheetView)
    // The sheet stays invisible until the first layout measures it, so it does not flash at its
    // laid-out position before animateIn moves it below the container.
    sheetView.visibility = INVISIBLE
    sheetView.viewTreeObserver.addOnGlobalLayoutListener(this)
    listenWindowInsets(sheetView) { view, insets, initialPadding, _ ->
      val bottom = initialPadding.bottom + insets.systemWindowInsetBottom
      // Bottom padding is computed from initialPadding rather than the current padding, so
      // repeated inset dispatches replace it instead of adding up.
      view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, bottom)
    }
  }

  abstract fun onSheetDismissed()

  override fun onLayoutChanged(metrics: LauncherLayoutMetrics) {
  }

  // Moves the sheet below the container and stops the highlight animation
  private fun updateSheetOffset() {
    // A target Y equal to the container height puts the sheet's top at the container's bottom
    // edge, fully out of view.
    slideAnimator.animateToFinalPosition(container.height.toFloat())
    highlightAnimator?.cancel()
  }

  override fun onGlobalLayout() {
    // The listener is removed first, so the entry animation and the host notification run only
    // after the first layout.
    sheetView.viewTreeObserver.removeOnGlobalLayoutListener(this)
    animateIn()
    host.onVisibilityChanged(sheetView.height)
  }

  private fun animateIn() {
    activity.lifecycleScope.launch {
      val button = highlightedButton
      val shouldHighlightButton = viewModel.isAnimatePurchaseButtonElevation()
      // When highlighting, elevation starts at 0 so the later spring can raise it; otherwise it
      // jumps straight to the highlighted dimension.
      button?.elevation = if (shouldHighlightButton) {
        0f
      } else {
        context.resources.getDimension(R.dimen.elevation_purchase_button_highlighted)
      }

      // Animate sheet in
      sheetView.y = container.height.toFloat()
      sheetView.visibility = VISIBLE
      // The target puts the sheet's bottom on the container's bottom; for example, a 2000px
      // container and a 600px sheet give Y = 1400.
      slideAnimator.animateToFinalPosition((container.height - sheetView.height).toFloat())
      slideAnimator.awaitSpringAtRest()
      delay(400)

      if (button != null && shouldHighlightButton) {
        // Spring animation on the highlighted button's elevation
        highlightAnimator = SpringAnimation(
          button as View,
          ViewUtils.elevationProperty,
          0f
        ).apply {
          setSpring(SpringForce(0f).apply {
            setStiffness(5f)
            // Zero damping with low stiffness makes the elevation swing around the highlighted
            // value without settling, until updateSheetOffset cancels it.
            setDampingRatio(0f)
          })
          // The start velocity is 5 dp per second converted to pixels, so the swing looks alike
          // across screen densities.
          setStartVelocity(context.resources.displayMetrics.density * 5f)
          animateToFinalPosition(
            context.resources.getDimension(R.dimen.elevation_purchase_button_highlighted)
          )
        }
      }
    }
  }

  suspend fun destroyAndWaitForAnimation() {
    updateSheetOffset()
    slideAnimator.awaitSpringEnd()
    // The view is removed only after the spring ends, so the slide-out stays visible.
    container.removeView(sheetView)
  }

  internal companion object
}
