/*
 * Accessibility service that locks the screen through a global action and keeps itself in a static
 * field while connected, so getInstance returns null before connection and after unbind.
 */
package dralalio.launcher.lock_screen

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.view.accessibility.AccessibilityEvent

class LockScreenService : AccessibilityService() {

    fun lockScreen(): Boolean {
        return performGlobalAction(GLOBAL_ACTION_LOCK_SCREEN)
    }

    override fun onServiceConnected() {
        instance = this
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {

    }

    override fun onInterrupt() {

    }

    override fun onUnbind(intent: Intent?): Boolean {
        instance = null
        // Returning false means onRebind is not called on a later bind.
        return false
    }

    companion object {
        private var instance: LockScreenService? = null

        @JvmStatic
        fun getInstance(): LockScreenService? {
            return instance
        }
    }
}
