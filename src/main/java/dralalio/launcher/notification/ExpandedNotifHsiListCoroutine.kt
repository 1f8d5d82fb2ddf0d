/*
 * Turns a shared list of notification items into NotificationItem2 wrappers, passing along the
 * root and the disabled flag.
 */
package dralalio.launcher.notification

import dralalio.launcher.core.LauncherRoot
import kotlin.jvm.internal.Ref

internal class ExpandedNotifHsiListCoroutine(
    val holder: Ref.ObjectRef<Any?>, val root: LauncherRoot, val disabled: Boolean
) {
    fun invokeSuspend(): Any? {
        // The mapping index keeps list order, so the first item gets position 0, and the fifth
        // argument is always false.
        return (holder.element as List<NotificationItem>).mapIndexed { i, item ->
            NotificationItem2(
                root, item, item.getSummary(), i, false, disabled
            )
        }
    }
}
