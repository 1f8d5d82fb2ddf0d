/*
 * Reads the referenced list when invoked, maps each item through createGroup, and keeps the
 * non-null results in order in a new list.
 */
package dralalio.launcher.notification

import kotlin.jvm.internal.Ref

internal class UpdateSmartActionsContinuation(
    private val toUpdate: Ref.ObjectRef<ArrayList<NotificationItem>>
) {
    fun invoke(): List<NotificationItem> {
        val destination = ArrayList<NotificationItem>()
        for (item in toUpdate.element) {
            val group = item.createGroup()
            if (group != null) destination.add(group)
        }

        return destination
    }
}
