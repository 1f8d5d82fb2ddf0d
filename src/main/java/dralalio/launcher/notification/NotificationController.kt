package dralalio.launcher.notification

import android.app.Activity
import android.content.Intent
import android.service.notification.NotificationListenerService
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.edit
import app.purchase.ActivityResultHost
import app.purchase.NotificationKey
import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.core.LauncherScreen
import dralalio.launcher.util.SdkVersionFlags
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

/**
 * The launcher's notification hub (`notificationCenter`): the dots setting and the listener access
 * it needs, the dialogs that ask for them, and the notifications of one app for its popup.
 */
class NotificationController(private val launcher: LauncherScreen) : ActivityResultHost(), NotificationAccess {

    private val dialogs by lazy { NotificationDialogFactory(this, launcher) }

    /**
     * Each activity of the launcher registers on create. Access granted in the system settings
     * while the launcher was away takes effect here: the listener is asked to bind again.
     */
    override fun register(activity: Activity) {
        super.register(activity)
        recheckAccess()
    }

    /** Returning from a screen opened for a result, such as the access settings, rechecks access. */
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(activity, requestCode, resultCode, data)
        recheckAccess()
    }

    override fun onPermissionResult(activity: Activity, requestCode: Int, permission: String, granted: Boolean) {
        super.onPermissionResult(activity, requestCode, permission, granted)
        if (granted) recheckAccess()
    }

    private fun recheckAccess() {
        // The listener is bound by the system once access is granted; with dots on and no
        // connected listener yet, it is asked to bind again.
        if (SdkVersionFlags.isAtLeastApi24 && isDotsEnabled() && isListenerAvailable()
            && NotificationListener.getConnectedListener() == null
        ) {
            NotificationListenerService.requestRebind(NotificationListener.getComponentName(launcher.context))
        }
    }

    override fun isDotsEnabled(): Boolean =
        launcher.settings.getBoolean("dralalio.launcher.key.NOTIFICATION_DOTS", false)

    override fun isListenerAvailable(): Boolean =
        NotificationManagerCompat.getEnabledListenerPackages(launcher.context)
            .contains(launcher.context.packageName)

    override fun setDotsEnabled(screen: LauncherScreen, enabled: Boolean) {
        screen.settings.edit { putBoolean("dralalio.launcher.key.NOTIFICATION_DOTS", enabled) }
    }

    override val listenerHelper: NotificationDumper?
        get() = NotificationListener.getConnectedListener()?.let { NotificationDumper(launcher.context, it) }

    /** Shows the connected listener's notification log (the "dumpne" command). */
    fun dump() = dialogs.showNotificationLog()

    /** Opens the system screen that grants notification access. */
    fun openSettings() = NotificationAccess.openSettings(launcher.context, null)

    /**
     * Asks the system to bind the notification listener again; false when the launcher has no
     * notification access, so nothing can be bound.
     */
    fun reinit(): Boolean {
        if (!SdkVersionFlags.isAtLeastApi24 || !isListenerAvailable()) return false
        NotificationListenerService.requestRebind(NotificationListener.getComponentName(launcher.context))
        return true
    }

    /** Dots show only when the setting is on and the listener has access. */
    fun areDotsEnabled(): Boolean = isDotsEnabled() && isListenerAvailable()

    /**
     * Asks before switching: turning off goes through the cancel dialog, turning on through the
     * access dialog. The setting changes only when the user confirms there.
     */
    fun toggleDots() {
        if (areDotsEnabled()) {
            dialogs.showCancelAccessDialog()
        } else {
            dialogs.showNotificationAccessDialog()
        }
    }

    /**
     * The notifications of one app (package and user) as list items for its popup, their
     * expanded content built off the main thread.
     */
    suspend fun loadNotifications(launcher: LauncherRoot, key: NotificationKey): List<NotificationItem2> {
        val items = NotificationListener.getConnectedListener()?.repository?.getGroup(key)?.getItems()
            ?: return emptyList()
        val holder = Ref.ObjectRef<Any?>()
        holder.element = ArrayList(items)
        @Suppress("UNCHECKED_CAST")
        return withContext(Dispatchers.Default) {
            ExpandedNotifHsiListCoroutine(holder, launcher, false).invokeSuspend() as List<NotificationItem2>
        }
    }
}
