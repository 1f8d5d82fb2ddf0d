/*
 * Keeps one NotificationQueue per NotificationKey and holds a single listener shared by all
 * groups. A group is created on the first notification for its key and receives the tracker itself
 * as its owner. Setting a non-null listener makes every existing group flush its pending changes
 * to that listener. Removing a notification leaves its group in the map, even when the group is
 * now empty.
 */
package dralalio.launcher.notification

import app.purchase.NotificationKey

class NotificationTracker {
    private val groups: HashMap<NotificationKey, NotificationQueue> = HashMap()
    var sharedListener: Listener? = null
        private set

    /**
     * Passing null only clears the listener, and no group is flushed.
     */
    fun setListener(listener: Listener?) {
        sharedListener = listener
        if (listener != null) {
            for (group in groups.values) {
                group.flushPending(listener)
            }
        }
    }

    private fun clearNotification(key: NotificationKey, item: NotificationItem) {
        val group = groups[key]
        if (group != null && group.removeItem(item) && group.getItems().isEmpty()) {
            // an emptied group is kept
        }
    }

    fun removeNotification(notification: NotificationItem) {
        clearNotification(notification.getSettings(), notification)
    }

    private fun putNotification(key: NotificationKey, notification: NotificationItem) {
        val group = groups[key]
        if (group != null) {
            group.addItem(notification)
        } else {
            groups[key] = NotificationQueue(notification, key, this)
        }
    }

    fun addNotification(notification: NotificationItem) {
        putNotification(notification.getSettings(), notification)
    }

    fun getGroup(key: NotificationKey): NotificationQueue? {
        return groups[key]
    }

    /**
     * Empties the items of every group but keeps the groups themselves in the map.
     */
    fun refreshAll() {
        for (key in groups.keys) {
            groups[key]?.clearItems()
        }
    }

    /**
     * This method and getKeys both return live views of the map rather than copies, so removing
     * through them drops groups from the tracker.
     */
    fun getAllGroups(): MutableCollection<NotificationQueue> {
        return groups.values
    }

    fun getKeys(): MutableSet<NotificationKey> {
        return groups.keys
    }

    fun interface Listener {
        fun onChanged(key: NotificationKey, isUpdate: Boolean)
    }
}
