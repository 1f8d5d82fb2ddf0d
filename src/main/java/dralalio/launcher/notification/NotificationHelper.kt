package dralalio.launcher.notification

import app.purchase.AlignedItem
import app.purchase.BaseListItem
import app.purchase.NotificationKey
import dralalio.launcher.core.LauncherRoot
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Connects the launcher's screens to the notification listener: it is the listener's callback,
 * keeps the listener's tracker, and hands every change on to the screens that added themselves.
 */
class NotificationHelper : NotificationListener.ListenerCallback {

    /** What a screen hears: changes of one app's notifications and of the playing media. */
    interface ListenerCallback : ActiveMediaTracker.SelectionCallback {
        fun onChanged(key: NotificationKey?, optional: Boolean) {}

        /** active: the notification the app's rows show changed (the tracker's isUpdate), so they are decorated again. */
        fun onPackageNotificationChanged(info: NotificationKey, active: Boolean) {}
    }

    private val listeners = CopyOnWriteArrayList<ListenerCallback>()
    private var repository: NotificationTracker? = null

    init {
        NotificationListener.setCallbackListenerAndNotify(this)
    }

    fun addListener(listener: ListenerCallback) {
        listeners.addIfAbsent(listener)
    }

    fun removeListener(listener: ListenerCallback) {
        listeners.remove(listener)
    }

    private fun tracker(): NotificationTracker? =
        repository ?: NotificationListener.getConnectedListener()?.repository

    override fun setRepository(notificationTracker: NotificationTracker) {
        repository = notificationTracker
    }

    override fun onChanged(key: NotificationKey, isUpdate: Boolean) {
        for (listener in listeners) {
            listener.onChanged(key, isUpdate)
            listener.onPackageNotificationChanged(key, isUpdate)
        }
    }

    override fun onSelectionChanged(selection: ActiveMediaTracker.Selection?) {
        for (listener in listeners) {
            listener.onSelectionChanged(selection)
        }
    }

    override fun onDotsUpdated(items: List<NotificationItem>) {
        for (key in items.map { it.getSettings() }.distinct()) {
            val active = getNotificationsFor(key)?.getCurrent() != null
            for (listener in listeners) {
                listener.onPackageNotificationChanged(key, active)
            }
        }
    }

    fun getNotificationsFor(key: NotificationKey): NotificationQueue? = tracker()?.getGroup(key)

    /**
     * The list row for [item]: when the item's app has a current notification, the row that shows
     * it under the item (aligned rows keep their alignment and span); else [item] itself.
     */
    fun decorate(launcher: LauncherRoot, item: BaseListItem): BaseListItem {
        if (item is ExpandableNotificationItem) return decorate(launcher, item.parentItem)
        val notification = getNotificationsFor(item.info.model)?.getCurrent() ?: return item
        return if (item is AlignedItem) ExpandableNotificationItem(launcher, item, notification)
        else ExpandableNotificationItem(launcher, item, notification)
    }

    /** The notification now standing under the same key as the given one, if it is still there. */
    fun findSimilarNotification(item: NotificationItem): NotificationItem? =
        getNotificationsFor(item.getSettings())?.getItems()?.firstOrNull { it.isSameNotification(item) }

    suspend fun getExpandedNotifications(launcher: LauncherRoot, key: NotificationKey): List<NotificationItem2> =
        launcher.notificationCenter.loadNotifications(launcher, key)

    /** Clears one app's notifications from the tracker; the queue and its key stay. */
    fun clearFor(key: NotificationKey) {
        getNotificationsFor(key)?.clearItems()
    }
}
