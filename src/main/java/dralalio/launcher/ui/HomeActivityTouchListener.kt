/*
 * Passes every touch on a view to a TouchHandler. Returning false leaves the event unconsumed, so
 * the view's own handling still runs.
 */
package dralalio.launcher.ui

import android.view.MotionEvent
import android.view.View
import app.purchase.TouchHandler

class HomeActivityTouchListener(private val touchHandler: TouchHandler) : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        touchHandler.onTouchEvent(event)
        return false
    }
}
