/*
 * Keeps one media notification selected, paired with a media session controller of the same
 * package, and reports each change to an optional callback. Controllers come in through
 * setControllers, first seeded by registerSessionListener when onListenerConnected runs, and every
 * real change reruns selectFirstNotification. setNotificationActive then adjusts the pick as
 * single notifications are shown or removed. Each path ends in updateSelection, which stores the
 * selection and either notifies the callback or marks it pending for setCallback to replay.
 * release unregisters and clears everything.
 */
package dralalio.launcher.notification

import android.content.ComponentName
import android.content.Context
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.os.Process
import android.os.UserHandle
import app.purchase.NotificationKey

class ActiveMediaTracker(private val listener: NotificationListener) {
    private val componentName: ComponentName = ComponentName(listener.packageName, listener.javaClass.name)
    /**
     * Nullable: every use is guarded, so without the service no controllers are ever loaded.
     */
    private val sessionManager: MediaSessionManager? = listener.getSystemService(Context.MEDIA_SESSION_SERVICE) as MediaSessionManager?
    private val userHandle: UserHandle = Process.myUserHandle()

    private var controllers: List<MediaController> = emptyList()

    private var currentNotification: NotificationItem? = null

    /**
     * Bumped only for a newly chosen notification: the first pick gets 1, a refresh of that same
     * notification keeps 1, and the next different pick gets 2.
     */
    private var selectionCounter: Int = 0
    private var callback: SelectionCallback? = null
    // Set when the selection changed while no callback was attached
    private var callbackPending: Boolean = false

    var selection: Selection? = null
        private set

    /**
     * Picks the first media-session-flagged item in each controller's package group, taking
     * controllers in list order, and clears the selection if none qualifies.
     */
    private fun selectFirstNotification() {
        if (!controllers.isEmpty()) {
            for (controller in controllers) {
                val controllerPkg = NotificationKey(controller.packageName, userHandle)
                val queue = listener.repository.getGroup(controllerPkg)
                if (queue != null) {
                    for (item in queue.getItems()) {
                        if (item.hasMediaSessionFlag()) {
                            currentNotification = item
                            updateSelection(Selection(controller, ++selectionCounter, item))
                            return
                        }
                    }
                }
            }
        }
        currentNotification = null
        updateSelection(null)
    }

    private fun updateSelection(selection: Selection?) {
        this.selection = selection
        if (callback != null) {
            callback!!.onSelectionChanged(selection)
        } else {
            // Only the latest selection is replayed by setCallback, not each missed change.
            callbackPending = true
        }
    }

    /**
     * Lists are equal only with matching size and, per position, matching package and session
     * token, so a reordering counts as a change.
     */
    private fun sameControllers(cc1: List<MediaController>, cc2: List<MediaController>): Boolean {
        if (cc1.isEmpty() && cc2.isEmpty()) {
            return true
        } else if (cc1.size != cc2.size) {
            return false
        }
        for (i in cc1.indices) {
            val c1 = cc1[i]
            val c2 = cc2[i]
            if (c1.packageName != c2.packageName) {
                return false
            } else if (c1.sessionToken != c2.sessionToken) {
                return false
            }
        }
        return true
    }

    private fun registerSessionListener() {
        try {
            if (sessionManager != null) {
                // Registers on the listener's handler, then seeds with the sessions active now;
                // exceptions are printed and swallowed.
                sessionManager.addOnActiveSessionsChangedListener(listener, componentName, listener.handler)
                setControllers(sessionManager.getActiveSessions(componentName))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun setNotificationActive(item: NotificationItem, active: Boolean) {
        val previous = currentNotification
        if (active) {
            if (controllers.isEmpty()) {
                return
            }
            // A refreshed copy of the current notification keeps the existing controller and
            // index.
            if (previous != null && item.isSameNotification(previous)) {
                currentNotification = item
                val selection = selection
                if (selection != null) {
                    updateSelection(Selection(selection.controller, selectionCounter, item))
                }
                return
            }
            if (!item.hasMediaSessionFlag()) {
                return
            }
            for (controller in controllers) {
                // Matches by package only; the first such controller wins, and with no match the
                // selection is left unchanged.
                if (item.getSettings().packageName == controller.packageName) {
                    currentNotification = item
                    updateSelection(Selection(controller, ++selectionCounter, item))
                    return
                }
            }
        } else if (previous != null && previous.isSameContent(item)) {
            currentNotification = null
            if (!controllers.isEmpty()) {
                for (controller in controllers) {
                    val controllerPkg = NotificationKey(controller.packageName, userHandle)
                    val queue = listener.repository.getGroup(controllerPkg)
                    if (queue != null) {
                        val mediaNotif = queue.getItems().firstOrNull { it.hasMediaSessionFlag() }
                        if (mediaNotif != null) {
                            currentNotification = mediaNotif
                            updateSelection(Selection(controller, ++selectionCounter, mediaNotif))
                            return
                        }
                    }
                }
            }
            updateSelection(null)
        }
    }

    fun release() {
        if (sessionManager != null) {
            sessionManager.removeOnActiveSessionsChangedListener(listener)
        }

        currentNotification = null
        // Clears the selection before emptying controllers, so any later non-empty setControllers
        // differs and reselects.
        updateSelection(null)
        controllers = emptyList()
    }

    fun setControllers(controllers: List<MediaController>) {
        // Repeated identical lists neither bump the index nor re-notify.
        if (sameControllers(this.controllers, controllers)) {
            return
        }
        this.controllers = controllers
        selectFirstNotification()
    }

    fun setCallback(callback: SelectionCallback?) {
        this.callback = callback
        // Passing null keeps the pending flag for the next callback.
        if (callback != null && callbackPending) {
            callback.onSelectionChanged(selection)
            callbackPending = false
        }
    }

    fun onListenerConnected() {
        registerSessionListener()
    }

    class Selection(val controller: MediaController, val index: Int, val notification: NotificationItem)

    interface SelectionCallback {
        fun onSelectionChanged(selection: Selection?)
    }
}
