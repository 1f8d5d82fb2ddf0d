/*
 * Fires a long click after the system long-press timeout. schedule posts one reused checker to the
 * view, and cancel removes it and resets the state. The checker acts only if the view is attached,
 * its window has focus and no long press was handled yet.
 */
package dralalio.launcher.widget

import android.view.View
import android.view.ViewConfiguration

class LongPressDetector(val view: View, val listener: View.OnLongClickListener?) {
    private val timeoutMs = ViewConfiguration.getLongPressTimeout()
    private var pendingCheck: LongPressChecker? = null
    private var longPressed = false

    val hasLongPressed
        get() = longPressed

    fun cancel() {
        longPressed = false
        pendingCheck?.let {
            view.removeCallbacks(it)
            pendingCheck = null
        }
    }

    fun schedule() {
        longPressed = false
        if (pendingCheck == null) {
            pendingCheck = LongPressChecker()
        }
        view.postDelayed(pendingCheck, timeoutMs.toLong())
    }

    inner class LongPressChecker : Runnable {
        override fun run() {
            if (view.parent != null && view.hasWindowFocus() && !hasLongPressed) {
                val handled = if (listener != null) {
                    listener.onLongClick(view)
                } else {
                    view.performLongClick()
                }
                // Only a handled press clears the pressed state and blocks later runs until the
                // next schedule or cancel.
                if (handled) {
                    view.isPressed = false
                    longPressed = true
                }
            }
        }
    }

}
