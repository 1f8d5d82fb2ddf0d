/*
 * Asks the currently connected notification listener, if any, to add custom smart actions for the
 * stored key.
 */
package dralalio.launcher.notification

import kotlinx.coroutines.CoroutineScope
import app.purchase.NotificationKey

private class AddCustomSmartActionsCoroutine(private val key: NotificationKey) {
    /**
     * Must be assigned before it is read, or Kotlin throws UninitializedPropertyAccessException.
     */
    lateinit var scope: CoroutineScope
    suspend fun invokeSuspend() {
        NotificationListener.getConnectedListener()?.addCustomSmartActions(key)
    }
}
