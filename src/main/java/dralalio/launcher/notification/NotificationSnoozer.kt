/*
 * Batches dismissible notifications by snoozing them until the end of a daily window, and does
 * this only when the batching preference is on, batching is supported and the device runs API 26+.
 * A window runs from hour 10 to hour 19, or from 5 s to 15 s after the check when
 * FeatureFlags.useShortDelay is set. Loop keeps one window at a time and schedules snoozeByMethod
 * on the main thread at the window's start. Preference changes re-run snoozeByMethod, and release
 * must be called to stop listening.
 */
package dralalio.launcher.notification

import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import dralalio.launcher.util.SdkVersionFlags
import app.purchase.AppUtils
import app.purchase.ErrorLogger
import app.purchase.FeatureFlags
import java.util.Calendar

class NotificationSnoozer : SharedPreferences.OnSharedPreferenceChangeListener {
    private val listener: NotificationListener
    private var snoozeUntil: Long = 0
    private var nextCheckTime: Long = 0
    private var batchEnabled: Boolean = false

    private val preferences: SharedPreferences
        get() = listener.preferences

    // Computes the next batching window and schedules a refresh at its start.
    private fun Loop(now: Long) {
        // While the current window has not ended, no new window is computed and no new refresh is
        // posted.
        if (snoozeUntil > now) return
        val calendar = Calendar.getInstance()
        if (FeatureFlags.useShortDelay) {
            calendar.add(Calendar.SECOND, 5)
            nextCheckTime = calendar.timeInMillis
            calendar.add(Calendar.SECOND, 10)
            snoozeUntil = calendar.timeInMillis
        } else {
            AppUtils.truncateToHour(calendar)
            // Example: at 20:30 the window moves to the next day, 10:00–19:00; at 08:15 or 12:00
            // it stays on the same day. At 12:00 the start has already passed, and Handler clamps
            // the negative delay to zero, so the refresh runs at once.
            if (calendar.get(Calendar.HOUR_OF_DAY) >= 19) calendar.add(Calendar.DAY_OF_YEAR, 1)
            calendar.set(Calendar.HOUR_OF_DAY, 10)
            nextCheckTime = calendar.timeInMillis
            calendar.set(Calendar.HOUR_OF_DAY, 19)
            snoozeUntil = calendar.timeInMillis
        }
        Handler(Looper.getMainLooper()).postDelayed({ snoozeByMethod() }, nextCheckTime - now)
    }

    /**
     * Reads the preference again before acting, so it also handles the path where batching was
     * just turned off.
     */
    private fun snoozeByMethod() {
        batchEnabled = FeatureFlags.isBatchingSupported &&
            preferences.getBoolean("dralalio.launcher.key.BATCH_LOW_PRIORITY_NOTIFICATIONS", false)
        if (!SdkVersionFlags.isAtLeastApi26) return
        if (batchEnabled) {
            val now = System.currentTimeMillis()
            Loop(now)
            val timeUntilSnoozeElapsed = snoozeUntil - now
            if (timeUntilSnoozeElapsed > 0) {
                // Every dismissible item in every group is snoozed for the time left until the
                // window ends.
                for (queue in listener.repository.getAllGroups()) {
                    for (item in queue.getItems()) {
                        if (item.isDismissible()) {
                            listener.snoozeNotification(item.key, timeUntilSnoozeElapsed)
                        }
                    }
                }
            }
        } else {
            // A short snooze releases the notifications that are still held back
            for (item in listener.snoozedNotifications) {
                val snapshot = item.key
                listener.snoozeNotification(snapshot, 100L)
            }
        }
    }

    /**
     * Returns true when the item was snoozed, or when snoozing it threw an exception that got
     * logged. It returns false before the window opens or when batching does not apply.
     */
    fun trySnooze(item: NotificationItem): Boolean {
        if (batchEnabled && SdkVersionFlags.isAtLeastApi26 && item.isDismissible()) {
            val now = System.currentTimeMillis()
            Loop(now)
            if (now < nextCheckTime) return false
            try {
                listener.snoozeNotification(item.key, snoozeUntil - now)
            } catch (e: Exception) {
                ErrorLogger.logException(e, null)
            }
            return true
        }
        return false
    }

    constructor(listener: NotificationListener) {
        this.listener = listener
        val preferences = listener.preferences
        batchEnabled = FeatureFlags.isBatchingSupported &&
            preferences.getBoolean("dralalio.launcher.key.BATCH_LOW_PRIORITY_NOTIFICATIONS", false)
        // Registration keeps this object listening until release is called.
        preferences.registerOnSharedPreferenceChangeListener(this)
    }

    fun release() {
        preferences.unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        if ("dralalio.launcher.key.BATCH_LOW_PRIORITY_NOTIFICATIONS" == key) snoozeByMethod()
    }

    companion object
}
