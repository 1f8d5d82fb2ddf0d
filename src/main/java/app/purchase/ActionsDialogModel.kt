/*
 * Backs a popup anchored to one source item, keeping its shortcuts and notification entries in a
 * ContentModel and exposing LiveData for the bound ReplyDialogView. Construction loads shortcuts
 * for AppInfoShortcut sources, fills the notification list and then calls dismissAll on the
 * tracker's notifications for source.model. Later changes arrive through onNotificationsChanged,
 * which rebuilds the list and dismisses the popup once nothing is left to show.
 */
package app.purchase

import android.graphics.Point
import app.purchase.AppUtils.logError
import androidx.lifecycle.MutableLiveData
import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.dialog.DialogController
import dralalio.launcher.dialog.DialogHost
import dralalio.launcher.dialog.SelectionItem
import dralalio.launcher.notification.NotificationItem
import dralalio.launcher.notification.NotificationSummary
import dralalio.launcher.notification.NotificationItem2
import dralalio.launcher.notification.ReplyAction
import dralalio.launcher.util.SdkVersionFlags
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ActionsDialogModel(
        val launcher: LauncherRoot,
        val source: ItemInfo,
        val anchor: Point,
        notifications: List<NotificationItem2>,
        states: List<StatefulItem>,
) : SelectionItem() {
    val contentModel = ContentModel(launcher, states)
    private val cache = launcher.shortcuts2
    private val notificationManager = launcher.notificationTracker
    val actionsExpanded = MutableLiveData(false)
    private var job: Job? = null
    val pendingNotification = MutableLiveData<ReplyAction?>()
    private var notifyPending = false
    /**
     * True only when a reply action is set and the notifyPending flag is also on.
     */
    val isNotificationPending: Boolean
        get() = pendingNotification.value != null && notifyPending

    init {
        if (source is AppInfoShortcut) {
            contentModel.initShortcuts()
        }
        setNotifications(notifications)
        startNotifications()
    }

    /**
     * With notifyPending on, follows the pending reply to a similar notification. Its expanded
     * content is built on Dispatchers.Default, and it is added as an item only if it has a reply
     * action. The reply, possibly null, is then posted without the staleness check. With
     * notifyPending off, the method reloads every expanded notification for source.model instead.
     */
    private fun updateNotifications() {
        if (notifyPending) {
            val pendingNotification = pendingNotification.value
            val similar = pendingNotification?.let { notificationManager.findSimilarNotification(it.source) }
            if (similar != null) {
                launcher.launch {
                    val expanded =
                            withContext(Dispatchers.Default) { similar.buildExpandedContent() }
                    val reply = expanded.replyAction
                    if (reply != null) {
                        contentModel.addItem(NotificationItem2(launcher, similar, expanded, -1, true, true))
                        actionsExpanded.value = false
                    }
                    postNotification(
                            reply,
                            false,
                    )
                }
            } else {
                // No matching notification left
                launcher.shortcuts2.dismissActive()
            }
        } else {
            launcher.launch {
                val list = notificationManager.getExpandedNotifications(launcher, source.model)
                // With no notifications left and no shortcuts, the dialog is dismissed.
                if (list.isEmpty() && !contentModel.hasShortcuts()) {
                    launcher.shortcuts2.dismissActive()
                } else {
                    setNotifications(list)
                }
            }
        }
    }

    private fun canExpand(): Boolean {
        return false
    }

    private fun setNotifications(list: List<NotificationItem2>) {
        contentModel.setItems(list)
        // canExpand() returns false, so single holds only for a one-item list: one item posts its
        // parent's reply action, two items post null, and refresh is always true.
        val canExpand = canExpand() && list.isNotEmpty()
        val single = list.size == 1 || canExpand
        postNotification(
                if (single) list.first().parent.replyAction else null,
                !canExpand,
        )

        // Actions start expanded when any item is clearable, unless FeatureFlags.collapseActions()
        // is set.
        actionsExpanded.value = list.any { it.controller.isClearable } && !FeatureFlags.collapseActions()

        // From Android Q on, the method returns here, so the tracker's entries for source.model
        // are cleared only on older versions.
        if (SdkVersionFlags.ATLEAST_Q) {
            return
        }
        launcher.notificationTracker.clearFor(source.model)
    }

    private fun refreshIfStale() {
        val reply = cache.pendingReply
        // The cached reply counts as stale when it is missing or at least 10 minutes old, so
        // exactly 600000 ms already qualifies. It is also stale when it belongs to another
        // shortcut or the source is not an AppInfoShortcut.
        val stale = reply == null
                || ((System.currentTimeMillis() - reply.timestamp >= TimeUnit.MINUTES.toMillis(10))
                || (source !is AppInfoShortcut || reply.shortcut != source)
                )
        if (stale) {
            cache.clearPendingReply()
        }
    }

    private fun postNotification(reply: ReplyAction?, refresh: Boolean) {
        if (refresh) refreshIfStale()
        pendingNotification.value = reply
    }

    private fun startNotifications() {
        // A failure here is logged and swallowed, so construction and updates go on.
        try {
            notificationManager.getNotificationsFor(source.model)?.dismissAll()
        } catch (e: Exception) {
            logError(e)
        }
    }

    fun notifyItems() {
        // Copying into an ArrayList first means listeners that change the tracker's list do not
        // disturb the loop.
        notificationManager.getNotificationsFor(source.model)?.getItems()
                ?.let(::ArrayList)?.forEach { (it as NotificationItem).notifyListener(launcher, false) }
    }

    fun onNotificationsChanged(immediate: Boolean) {
        // Cancelling the earlier job collapses a burst of calls into one update 400 ms after the
        // last. An immediate call also drops any delayed one.
        job?.cancel()
        if (immediate) {
            updateNotifications()
            startNotifications()
        } else {
            job = launcher.launch {
                delay(400)
                updateNotifications()
                startNotifications()
                job = null
            }
        }
    }

    override fun onRecycled() {
        // Cancelling stops a delayed update from running on a recycled model.
        job?.cancel()
        super.onRecycled()
    }

    /** Whether the popup lists the notification that [action] replies to. */
    fun containsNotification(action: ReplyAction): Boolean = contentModel.containsNotification(action.source)

    override fun bind(host: DialogHost): DialogController<out SelectionItem> = ReplyDialogView(host, this)

    companion object
}

/** The notification's expanded content: its summary with the reply action and the messages. */
private fun NotificationItem.buildExpandedContent(): NotificationSummary = getSummary()
