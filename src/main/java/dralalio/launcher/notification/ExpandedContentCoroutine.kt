package dralalio.launcher.notification

import shared.ExpandedHolder

private class ExpandedContentCoroutine(val holder: ExpandedHolder) {
    fun invokeSuspend(): Any? {
        // The holder's value must be a NotificationItem, or the cast throws.
        return (holder.value as NotificationItem).createSummary()
    }
}
