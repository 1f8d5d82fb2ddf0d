package app.purchase

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent

/**
 * Feeds touch events to a [GestureDetector] while enabled.
 */
class TouchHandler(context: Context, listener: GestureDetector.OnGestureListener) {
    private val gestureDetector = GestureDetector(context, listener)
    private var enabled = false

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    /** Returns whether the detector consumed the event; a disabled handler consumes nothing. */
    fun onTouchEvent(event: MotionEvent): Boolean {
        if (!enabled) return false
        return gestureDetector.onTouchEvent(event)
    }
}
