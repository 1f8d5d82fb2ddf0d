/*
 * Pins a Sesame shortcut in two steps: the notify step runs on the main dispatcher and returns
 * changes, which are dispatched only after it completes.
 */
package dralalio.launcher.shortcut

import common.PinContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ninja.sesame.lib.bridge.v1.SesameShortcut
import ninja.sesame.lib.bridge.v1.ShortcutAction

suspend fun ShortcutManager.pinSesameShortcut(
    scope: CoroutineScope,
    shortcut: SesameShortcut,
    pinContext: PinContext,
    action: ShortcutAction
) {
    val changes = withContext(Dispatchers.Main) { pinSesameShortcutNotify(scope, shortcut, pinContext, action) }
    // This runs back in the caller's coroutine context, not on Main.
    changes.dispatchChanges()
}
