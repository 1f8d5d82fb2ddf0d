package dralalio.launcher.notification

import dralalio.launcher.core.LauncherRoot
import shared.ExpandedHolder

private class ExpandedNotifHsiListCoroutine(
    val holder: ExpandedHolder, val root: LauncherRoot, val disabled: Boolean
) {
    fun invokeSuspend(): Any? {
        // Each entry keeps its list position as its index; the disabled flag applies to every
        // entry alike.
        return (holder.value as List<NotificationItem>).mapIndexed { i, item ->
            ExpandedNotificationItem(
                root, item, item.createSummary(), i, false, disabled
            )
        }
    }
}
