/*
 * Frame layout that follows vertical drags by translating and optionally shrinking itself, and
 * reports progress or dismissal to registered DragListeners. The drags come from its own touch
 * stream or from a nested-scrolling child's scroll. Both input paths add into totalDrag and set
 * one direction flag on the first movement. updateDragTransform turns totalDrag into a logarithmic
 * offset and scale, and clears the whole state once the drag crosses back past rest. When the
 * gesture ends, releaseDrag notifies dismissal if abs(totalDrag) reached dismissDistance;
 * otherwise it settles the view back and reports zero progress.
 */
package dralalio.launcher.ui

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import dralalio.launcher.util.ViewUtils
import app.purchase.Clamp
import app.purchase.StyleableAttrs
import kotlin.math.abs
import kotlin.math.log10

class ElasticDragDismissFrameLayout(
    context: Context,
    set: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : FrameLayout(context, set, defStyleAttr, defStyleRes) {
    interface DragListener {
        fun onDragProgress(
            progress: Float,
            offset: Float,
            fraction: Float,
            distance: Float
        )

        fun onDismiss()
    }

    /**
     * At most one of the two direction flags is true. It is chosen by the sign of the first
     * movement and fixes the pivot and the sign of the offset until the drag returns past rest.
     */
    private var draggingDown: Boolean = false
    private var draggingUp: Boolean = false
    /**
     * The last intercepted action. releaseDrag snaps instead of animating when it is ACTION_DOWN.
     */
    private var lastAction: Int = 0
    /**
     * The signed accumulated drag in pixels. Its magnitude drives progress and the dismiss test.
     */
    private var totalDrag: Float = 0.toFloat()
    private var touchStartY: Float = 0.toFloat()
    private var dragging: Boolean = false
    private var nestedScrolling: Boolean = false
    /**
     * With the default Float.MAX_VALUE, progress stays near 0 and dismissal is out of reach unless
     * an attribute sets a distance or a ratio.
     */
    private var dismissDistance: Float = Float.MAX_VALUE
    /**
     * Negative means unused. When positive, onSizeChanged recomputes dismissDistance from the
     * height.
     */
    private var dismissRatio: Float = -1f
    private var minScale: Float = 1f
    private var dragDampening: Float = 0.8f
    private val touchSlop: Float
    private var shouldScale: Boolean = false
    private val listeners = ArrayList<DragListener>()

    constructor(context: Context, set: AttributeSet?) : this(context, set, 0, 0)

    init {
        touchSlop = (ViewConfiguration.get(context)).scaledTouchSlop.toFloat()

        val typedArray = context.obtainStyledAttributes(set, StyleableAttrs.ElasticDragDismiss, 0, 0)
        // A dimension at index 0 takes precedence over the ratio at index 1, and only one of the
        // two is read.
        if (typedArray.hasValue(0)) {
            dismissDistance =
                typedArray.getDimensionPixelSize(0, 0).toFloat()
        } else if (typedArray.hasValue(1)) {
            dismissRatio =
                typedArray.getFloat(1, dismissRatio)
        }
        if (typedArray.hasValue(2)) {
            minScale = typedArray.getFloat(2, minScale)
            // A minimum scale of exactly 1 turns scaling off, so pivot and scale are never
            // touched.
            shouldScale = minScale != 1f
        }
        if (typedArray.hasValue(3)) {
            dragDampening = typedArray.getFloat(
                3,
                dragDampening
            )
        }
        typedArray.recycle()
    }

    /**
     * Listeners are called in the order they were added. Adding the same listener twice makes it
     * receive each callback twice.
     */
    fun addDragListener(l: DragListener) {
        listeners.add(l)
    }

    fun removeDragListener(l: DragListener) {
        listeners.remove(l)
    }

    /**
     * Clears the drag state so the next gesture starts fresh. Listeners are not notified.
     */
    fun resetPosition(animated: Boolean) {
        if (!animated) {
            translationY = 0f
            scaleX = 1f
            scaleY = 1f
        } else {
            animate().translationY(0f).scaleX(1f).scaleY(1f)
                .setDuration(200)
                .setInterpolator(ViewUtils.decelerateInterpolator())
                .setListener(null)
                .start()
        }
        totalDrag = 0F
        draggingDown = false
        draggingUp = false
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Example: a height of 2000 and a ratio of 0.3 give a dismiss distance of 600 pixels. The
        // value is refreshed on every size change.
        if (dismissRatio > 0) {
            dismissDistance = h * dismissRatio
        }
    }

    override fun onStartNestedScroll(
        child: View,
        target: View,
        nestedScrollAxes: Int
    ): Boolean {
        // Only vertical nested scrolls are accepted. While nestedScrolling is true,
        // onInterceptTouchEvent skips its own move and release handling.
        val vertical = (nestedScrollAxes and View.SCROLL_AXIS_VERTICAL) != 0
        if (vertical) nestedScrolling = true
        return vertical
    }

    override fun onNestedPreScroll(target: View, dx: Int, dy: Int, consumed: IntArray) {
        // if we're in a drag gesture and the user reverses up the we should take those events
        if (draggingDown && dy < 0 || draggingUp && dy > 0) {
            applyDrag(dy)
            // Claims the whole vertical delta, so the child does not scroll while the drag is
            // being undone.
            consumed[1] = dy
        }
    }

    override fun onNestedScroll(
        target: View, dxConsumed: Int, dyConsumed: Int,
        dxUnconsumed: Int, dyUnconsumed: Int
    ) {
        // Only the scroll the child could not use moves the layout. applyDrag ignores a zero
        // delta.
        applyDrag(dyUnconsumed)
    }

    override fun onStopNestedScroll(child: View) {
        nestedScrolling = false
        // Ending a nested scroll decides between dismiss and settle, as a touch release does.
        releaseDrag()
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        lastAction = ev.action
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> touchStartY = ev.y
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> if (!nestedScrolling && dragging) {
                releaseDrag()
                dragging = false
                return true
            }
            MotionEvent.ACTION_MOVE -> if (!nestedScrolling) {
                // The distance from the down point, positive when the finger has moved up the
                // screen.
                val dragY = touchStartY - ev.y
                if ((!dragging && dragY > touchSlop) || dragY < -touchSlop) {
                    dragging = true
                }
                // totalDrag is brought up to dragY by the difference, so on the touch path it
                // tracks the distance from the down point until a reset.
                val dy = dragY - totalDrag
                totalDrag += dy

                if (dy < 0 && !draggingDown && !draggingUp) {
                    draggingUp = true // started dragging
                    if (shouldScale) pivotY = height.toFloat()
                } else if (dy > 0 && !draggingUp && !draggingDown) {
                    draggingDown = true // started dragging
                    if (shouldScale) pivotY = 0f
                }
                updateDragTransform()
            }
        }
        // Returns true only on the release of an active drag; otherwise interception is left to
        // FrameLayout.
        return super.onInterceptTouchEvent(ev)
    }

    /**
     * Entry point for nested-scroll deltas. Like the touch path, it sets the direction on the
     * first nonzero delta.
     */
    fun applyDrag(dy: Int) {
        // dy > 0 -> vertical up
        if (dy == 0) return
        totalDrag += dy

        if (dy < 0 && !draggingDown && !draggingUp) {
            draggingUp = true // started dragging
            if (shouldScale) pivotY = height.toFloat()
        } else if (dy > 0 && !draggingUp && !draggingDown) {
            draggingDown = true // started dragging
            if (shouldScale) pivotY = 0f
        }
        updateDragTransform()
    }

    fun updateDragTransform() {
        // Logarithmic resistance: with dismissDistance 100, a totalDrag of 900 gives log10(10) =
        // 1. With the default dampening of 0.8 the offset is 80 pixels, negated while dragging
        // down, and a minScale of 0.9 gives a scale of 0.9.
        var progress = log10(1.0 + abs(totalDrag) / dismissDistance).toFloat()
        var offset = progress * dismissDistance * dragDampening * (if (draggingDown) -1 else 1)
        translationY = offset
        if (shouldScale) {
            val scale = 1 - (1 - minScale) * progress
            scaleX = scale
            scaleY = scale
        }

        // if we've changed dragging direction then the drag has passed the natural
        // resting position so reset it so we can drag properly in the other direction.
        if (draggingUp && totalDrag >= 0 || draggingDown && totalDrag <= 0) {
            totalDrag = 0f
            // reset dragging directions as we've reset the drag direction, we're either back
            // at rest or will swap direction
            draggingDown = false
            draggingUp = false
            translationY = 0f
            scaleX = 1f
            scaleY = 1f
            progress = 0f
            offset = 0f
        }
        // fraction is totalDrag's share of dismissDistance, passed through Clamp.clamp with 1F.
        val fraction = Clamp.clamp(abs(totalDrag) / dismissDistance, 1F)
        notifyDragChanged(progress, offset, fraction, totalDrag)
    }

    private fun releaseDrag() {
        // At or past the dismiss distance in either direction, listeners are told to dismiss and
        // the transform is left as it is.
        if (abs(totalDrag) >= dismissDistance) {
            notifyDismissed()
        } else { // settle back to natural position
            // When the last intercepted action was ACTION_DOWN, the view resets at once without
            // animation.
            if (lastAction == MotionEvent.ACTION_DOWN) {
                translationY = 0f
                scaleX = 1f
                scaleY = 1f
            } else {
                animate()
                    .translationY(0f)
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(200)
                    .setInterpolator(ViewUtils.decelerateInterpolator())
                    .setListener(null)
                    .start()
            }

            totalDrag = 0f
            draggingDown = false
            draggingUp = false
            // After every settle, listeners receive an all-zero progress.
            notifyDragChanged(0f, 0F, 0F, 0F)
        }
    }

    private fun notifyDragChanged(progress: Float, offset: Float, distance: Float, totalDrag: Float) {
        if (listeners.isNotEmpty()) {
            listeners.forEach { it.onDragProgress(progress, offset, distance, totalDrag) }
        }
    }

    private fun notifyDismissed() {
        if (listeners.isNotEmpty()) {
            listeners.forEach { it.onDismiss() }
        }
    }
}
