/*
 * Reads a notification item from a shared reference holder and returns that item's summary.
 */
package dralalio.launcher.notification

import kotlin.jvm.internal.Ref

private class ExpandedContentCoroutine(val holder: Ref.ObjectRef<Any?>) {
    fun invokeSuspend(): Any? {
        return (holder.element as NotificationItem).getSummary()
    }
}
