/*
 * Holds the notifications that share one key in an ordered list and picks one high-priority
 * representative as current. Each add, remove or clear calls updateCurrent, which tells the
 * tracker's shared listener whether the representative changed. While no listener exists, that
 * flag is stored until flushPending delivers it. getItems returns the live list itself.
 */
package dralalio.launcher.notification

import app.purchase.NotificationKey

class NotificationQueue(
    initialItem: NotificationItem,
    private val key: NotificationKey,
    private val host: NotificationTracker,
) {
    private val items = ArrayList<NotificationItem>(8)

    private var current: NotificationItem? = null

    /**
     * pending marks an update made without a listener; hasPendingChange records whether any such
     * update changed the representative.
     */
    private var pending = false
    private var hasPendingChange = false

    /**
     * Adding here computes current at once, so the host's listener may be called from the
     * constructor.
     */
    init {
        addItem(initialItem)
    }

    /**
     * Once an item of a group is chosen, later items of that group are skipped. Example: [summary
     * S of G, a of G, b of G, x]: S has two followers, so S is considered, a and b are skipped,
     * and x is compared against S.
     */
    private fun selectRepresentative(items: List<NotificationItem>): NotificationItem? {
        return when {
            items.size < 2 -> items.getOrNull(0)
            else -> {
                var group: String? = null
                var best: NotificationItem? = null

                for (i in items.indices) {
                    val item = items[i]
                    val itemGroup = item.group
                    if (group != null && group == itemGroup) continue

                    // A group summary only counts when at least two items of its group follow it
                    if (item.isGroupSummary()) {
                        var groupSize = 0
                        for (j in i + 1 until items.size) {
                            val nextItem = items[j]
                            if (nextItem.group == itemGroup) {
                                ++groupSize
                            } else break
                        }
                        if (groupSize < 2) continue
                    }

                    if (best == null || shouldReplace(item, best)) {
                        best = item
                    }
                    group = itemGroup
                }

                best
            }
        }
    }

    /**
     * Non-dismissed beats dismissed, then a summary beats a non-summary, and only then does
     * compareByPosition decide.
     */
    private fun shouldReplace(
        item: NotificationItem,
        other: NotificationItem,
    ): Boolean {
        return when {
            item.isDismissed != other.isDismissed -> {
                other.isDismissed
            }
            item.isGroupSummary() != other.isGroupSummary() -> {
                item.isGroupSummary()
            }
            else -> {
                item.compareByPosition(other)
            }
        }
    }

    private fun isSameNotification(
        item: NotificationItem?,
        other: NotificationItem?,
    ): Boolean {
        // Two nulls count as the same, through the identity check.
        return item === other || (item != null && other != null && item.isSameContent(other))
    }

    private fun updateCurrent() {

        var hasChanged = false

        run {
            val oldCurrent = current

            // A representative that is not high priority leaves current null.
            val newCurrent = selectRepresentative(items)
                ?.takeIf { it.isHighPriority() }

            // Replacing current with an item of equal content is not reported as a change.
            hasChanged = !isSameNotification(newCurrent, oldCurrent)

            current = newCurrent
        }

        val listener = host.sharedListener
        if (listener != null) {
            listener.onChanged(key, hasChanged)
        } else {
            // No listener yet: keep the change until flushPending is called
            if (!hasPendingChange) {
                // A recorded change stays true until flushed; a later update with no change cannot
                // clear it.
                hasPendingChange = hasChanged
            }
            pending = true
        }
    }

    fun getCurrent(): NotificationItem? {
        return current
    }

    /**
     * Does nothing unless an update happened while no listener existed.
     */
    fun flushPending(listener: NotificationTracker.Listener) {
        if (pending) {
            listener.onChanged(key, hasPendingChange)
            pending = false
            hasPendingChange = false
        }
    }

    fun getItems(): List<NotificationItem> {
        return items
    }

    fun removeItem(item: NotificationItem): Boolean {
        return items.remove(item).also {
            if (it) updateCurrent()
        }
    }

    fun clearItems() {
        if (items.isNotEmpty()) {
            items.clear()
            updateCurrent()
        }
    }

    fun addItem(item: NotificationItem): Boolean {
        return when {
            items.isEmpty() -> {
                items.add(item)
                updateCurrent()
                true
            }
            else -> {
                // Removing first moves an item that is already present instead of duplicating it;
                // the result is true only for a new item.
                val removed = items.remove(item)

                // Insert before the first item it goes ahead of, otherwise at the end
                val index = items.indexOfFirst {
                    item.isAfter(it)
                }.takeIf { it >= 0 } ?: items.size

                items.add(index, item)

                updateCurrent()

                !removed
            }
        }
    }

    fun dismissAll() {
        // Runs only when current exists and is not dismissed; current is not recomputed
        // afterwards.
        if (current?.isDismissed == false) items.forEach {
            it.markDismissed()
        }
    }

    companion object
}
