/*
 * Turns vertical swipes that overscroll the home layout into launcher actions. The layout's
 * overscroll callback starts a velocity tracker and records whether the top or bottom edge was
 * hit. Touch moves then feed that tracker and, at the top edge, peek or hide the status bar. On
 * release, a fast enough fling opens the notification panel, the FAB or settings, and all tracking
 * state is reset. A move must arrive before onOverscroll, because tracking only starts once
 * isTracking is set.
 */
package dralalio.launcher.util

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import app.purchase.ActionType
import app.purchase.ActivityResultHost
import app.purchase.HomeEvent
import app.purchase.HomeEventDispatcher
import app.purchase.HomeScreenController
import dralalio.launcher.R
import dralalio.launcher.ui.RubberBandLayout
import dralalio.launcher.ui.RubberBandLayoutManager

class SwipeGestureHandler(
    private val context: Context,
    private val homeSearchHelper: ActivityResultHost,
    private val rubberBandLayout: RubberBandLayout,
    private val launcherController: HomeScreenController,
    private val preferences: SharedPreferences
) : View.OnTouchListener, RubberBandLayoutManager.OverscrollListener {

    companion object

    private var statusBarPeeked = false
    private var isLocked = false
    private var velocityTracker: VelocityTracker? = null
    private var isFirstMove = false
    private var isTracking = false
    private var touchAnchorY: Float = 0f
    private var currentEdge: SwipeEdge = SwipeEdge.MIDDLE
    private var minFlingVelocity: Float = 0f
    private var peekThreshold: Float = 0f

    init {
        // The fling threshold is 30 times the platform minimum. For example, a scaled minimum of
        // 50 px/s gives 1500 px/s, which is compared with the per-second velocity computed on
        // release.
        minFlingVelocity = ViewConfiguration.get(context).scaledMinimumFlingVelocity * 30f
        peekThreshold = context.resources.getDimension(
                R.dimen.gesture_peek_status_bar_threshold)
    }

    private val isHomeSearchEnabled: Boolean
        get() = preferences.getBoolean("dralalio.launcher.key.HOME_SEARCH", false)

    enum class SwipeEdge {
        TOP, MIDDLE, BOTTOM
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_MOVE -> {
                if (isLocked) return true
                isTracking = true
                if (currentEdge == SwipeEdge.TOP) {
                    if (isFirstMove) {
                        // The anchor works as a hysteresis line. With a threshold of 40 and a
                        // first move at y=100, it sits at 140. Passing y=141 peeks the status bar
                        // and moves the anchor to 101, and going back to y=100 hides it and moves
                        // the anchor to 140 again.
                        touchAnchorY = event.y + peekThreshold
                        isFirstMove = false
                    } else if (statusBarPeeked) {
                        if (event.y < touchAnchorY) {
                            HomeEventDispatcher.postEvent(homeSearchHelper.getActivity(),
                                    HomeEvent.HIDE_STATUS_BAR)
                            touchAnchorY = event.y + peekThreshold
                            statusBarPeeked = false
                        }
                    } else {
                        if (event.y > touchAnchorY) {
                            // In search mode the peek event is not posted, but the peeked state
                            // and the anchor still update, so the alternation continues.
                            if (this.launcherController.getCurrentMode() !== ActionType.SEARCH) {
                                HomeEventDispatcher.postEvent(homeSearchHelper.getActivity(),
                                        HomeEvent.PEEK_STATUS_BAR)
                            }
                            touchAnchorY = event.y - peekThreshold
                            statusBarPeeked = true
                        }
                    }
                }
                velocityTracker?.addMovement(event)
            }
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                // Release always springs the rubber band back, whether or not a fling follows.
                rubberBandLayout.animateOverscroll(0.0f)
                isTracking = false
                isFirstMove = false
                velocityTracker?.let {
                    it.computeCurrentVelocity(1000)
                    // Velocity is read for the pointer that went up, in pixels per second after
                    // computeCurrentVelocity(1000).
                    val yVel = it.getYVelocity(event.getPointerId(event.actionIndex))
                    if (Math.abs(yVel) > minFlingVelocity) {
                        if (yVel > 0.0f && currentEdge == SwipeEdge.TOP) {
                            if (this.launcherController.getCurrentMode() === ActionType.SEARCH &&
                                    isHomeSearchEnabled) {
                                this.launcherController.showFab()
                            } else {
                                LauncherUtil.expandNotificationPanel(context)
                            }
                        } else if (yVel < 0.0f && currentEdge == SwipeEdge.BOTTOM &&
                                this.launcherController.getCurrentMode() === ActionType.HOME &&
                                isHomeSearchEnabled) {
                            launcherController.openSettings()
                        }
                    }
                    it.clear()
                    // The tracker is recycled and nulled so the next overscroll obtains a fresh
                    // one. The edge returns to MIDDLE so later moves stop driving the status bar.
                    it.recycle()
                }
                velocityTracker = null
                currentEdge = SwipeEdge.MIDDLE
            }
        }
        // Events are consumed only while locked; otherwise they pass on so the layout can scroll.
        return isLocked
    }

    // Starts fling tracking; true means the overscroll happened at the top edge
    override fun onOverscroll(deltaY: Boolean) {
        // Only the first overscroll of a gesture starts tracking, and only after a move has set
        // isTracking.
        if (velocityTracker == null && isTracking) {
            velocityTracker = VelocityTracker.obtain()
            isFirstMove = true
            if (deltaY) statusBarPeeked = false
            currentEdge = if (deltaY) SwipeEdge.TOP else SwipeEdge.BOTTOM
        }
    }

    override fun onOverscrollEnd() {}
}
