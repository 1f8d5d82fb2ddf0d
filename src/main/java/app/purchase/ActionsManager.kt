/*
 * Opens and tracks the actions popup for a launcher item. open loads the item's shortcuts on the
 * IO dispatcher, then its notifications, builds an ActionsDialogModel anchored at a screen point,
 * and hands it to the dialog host while the home activity is present. Later calls find the popup
 * through the dialog host's current dialog, so reopen, toggle, dismiss, scroll and notification
 * handling do nothing when no ActionsDialogModel is showing. It also keeps one pending reply for
 * app shortcut sources.
 */
package app.purchase

import android.app.Activity
import android.graphics.Point
import java.lang.ref.WeakReference
import android.view.View
import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.notification.NotificationItem2
import dralalio.launcher.notification.ReplyAction
import dralalio.launcher.ui.HomeActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ActionsManager(private val launcher: LauncherRoot) {

    /**
     * One text reply kept for an app shortcut, stamped with the wall-clock millis when it was
     * stored.
     */
    class PendingReply(
            val shortcut: AppInfo,
            val timestamp: Long,
            val reply: CharSequence)

    /**
     * Holds at most one reply; setPendingReply replaces it and clearPendingReply empties it.
     */
    var pendingReply: PendingReply? = null
        private set

    private fun open(item: ItemInfo, center: Point) {
        // Both lists are loaded in sequence before the model is built, so the popup appears only
        // once both are ready.
        launcher.launch {
            val actions = loadActionShortcuts(item)
            val notifications = loadNotifications(item)
            val model = ActionsDialogModel(launcher, item, center, notifications, actions)
            // The dialog is only shown while the home activity is present
            launcher.screen.observeActivity {
                // An empty reference or any other activity type drops the model without showing
                // it.
                it.get()?.takeIf { it is HomeActivity }?.let {
                    launcher.dialogHost.show(model)
                }
            }
        }
    }

    /**
     * Rebuilds the popup from the same item and anchor, reloading both lists.
     */
    fun reopen(model: ActionsDialogModel) = open(model.source, model.anchor)

    /** A notification group's expand button in the popup of [info]: the popup is built again. */
    fun toggleExpanded(info: ItemInfo, isGroupSummary: Boolean) {
        // Reopens only when the active popup belongs to the same item.
        findActiveDialog()?.takeIf { it.source == info }?.let { reopen(it) }
    }

    fun findActiveDialog(): ActionsDialogModel? =
            launcher.dialogHost.currentDialog as? ActionsDialogModel

    /**
     * Returns true only when an actions popup was active and has now been set inactive.
     */
    fun dismissActive(): Boolean {
        if (!hasActiveDialog()) return false
        launcher.dialogHost.setActive(false)
        return true
    }

    fun hasActiveDialog(): Boolean = findActiveDialog() != null

    fun sendSmartReply(action: ReplyAction, text: CharSequence) {
        handleNotification(action)
        // This event is posted whatever handleNotification returns.
        launcher.eventDispatcher.postEvent(HomeEvent.INSERT_SMART_REPLY, text)
    }

    fun clearPendingReply() {
        pendingReply = null
    }

    fun scrollToPosition(position: Int) {
        findActiveDialog()?.contentModel?.SrfejS3wvcMYYjbqhKZY8LC(position)
    }

    fun handleNotification(action: ReplyAction): Boolean =
            findActiveDialog()?.containsNotification(action) ?: false

    private suspend fun loadActionShortcuts(item: ItemInfo): List<StatefulItem> =
            withContext(Dispatchers.IO) {
                // Each wrapped shortcut keeps its list index, e.g. the third gets 2.
                launcher.shortcuts.shortcutsFor(item)
                        .mapIndexed { index, info -> InfoItem(launcher, info, index) }
            }

    private suspend fun loadNotifications(item: ItemInfo): List<NotificationItem2> =
            launcher.notificationCenter.loadNotifications(launcher, item.model)

    fun setPendingReply(model: ActionsDialogModel, text: CharSequence?) {
        // Null or empty text keeps any earlier pending reply.
        if (text.isNullOrEmpty()) return
        val source = model.source
        // Other source types store nothing.
        if (source is AppInfoShortcut) {
            pendingReply = PendingReply(source, System.currentTimeMillis(), text)
        }
    }

    companion object

    fun openFromView(item: ItemInfo, view: View) {
        val pos = IntArray(2)
        view.getLocationOnScreen(pos)
        // Anchor is the view's centre on screen: a 100x40 view at (20, 300) gives (70, 320).
        val center = Point(pos[0] + (view.width / 2f).toInt(), pos[1] + (view.height / 2f).toInt())
        open(item, center)
    }
}

/**
 * The root's activity holder, under the popup's name.
 */
private val LauncherRoot.screen: ActivityResultHost
    get() = activityHolder

/**
 * Calls back with the activity shown now (an empty reference when none is).
 */
private fun ActivityResultHost.observeActivity(block: (WeakReference<Activity>) -> Unit) {
    // Calls the block once, synchronously, with a new weak reference to the current activity.
    block(WeakReference(getActivity()))
}
