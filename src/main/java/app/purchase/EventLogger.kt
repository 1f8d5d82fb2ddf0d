/*
 * Sends launcher analytics events to Firebase Analytics and keeps Firebase Analytics and
 * Crashlytics collection matched to a stored boolean preference. The constructor registers the
 * instance as a preference listener, so each write of the flag calls onSharedPreferenceChanged,
 * which passes the new value to both collection switches. The dialog's buttons reach that write
 * through applyAnalyticsEnabled and saveAnalyticsEnabled. Each logging method here ends in
 * logEvent, which drops the event whenever FeatureFlags reports an opt-out, whatever the
 * preference says.
 */
package app.purchase

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.text.TextUtils
import androidx.core.content.edit
import dralalio.launcher.R
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.notification.NotificationItem
import dralalio.launcher.widget.LauncherWidgetItem
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class EventLogger(context: Context, private val prefs: SharedPreferences) : SharedPreferences.OnSharedPreferenceChangeListener {
    private val firebaseAnalytics = FirebaseAnalytics.getInstance(context)
    /**
     * Holds the time before which logOpenAction stays silent, not the time of the last log;
     * starting at zero lets the first call through.
     */
    private var lastOpenActionTime = 0L

    /**
     * Reads as true when the flag was never saved.
     */
    val isAnalyticsEnabled: Boolean
        get() = prefs.getBoolean("dralalio.launcher.key.ANALYTICS", true)

    init {
        // Without this registration, saving the flag would leave the collection switches
        // unchanged.
        prefs.registerOnSharedPreferenceChangeListener(this)
    }

    /**
     * The disable event is logged before the save and the enable event after it, so each is sent
     * while the listener still has collection turned on. Choosing keep-disabled while already
     * disabled logs nothing.
     */
    private fun applyAnalyticsEnabled(enabled: Boolean) {
        if (isAnalyticsEnabled != enabled) {
            if (!enabled) {
                logEvent("analytics_disabled")
            }
            saveAnalyticsEnabled(enabled)
            if (enabled) {
                logEvent("analytics_enabled")
            }
        } else if (enabled) {
            logEvent("analytics_keep_enabled")
        }
    }

    private fun updateCollectionEnabled(enabled: Boolean) {
        firebaseAnalytics.setAnalyticsCollectionEnabled(enabled)
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(enabled)
    }

    fun trackItemOpened(root: LauncherRoot, item: ItemInfo, state: StatefulItem?, notification: NotificationItem? = null) {
        val holder = TimestampHolder()
        holder.timestamp = System.currentTimeMillis()
        val hasShortcuts = root.getShortcuts2().isEnabled
        // Both events are sent only when checkRefreshDue accepts this timestamp; open_action_item
        // also needs the actions popup to be showing.
        if (item.checkRefreshDue(holder.timestamp)) {
            if (hasShortcuts) {
                logEvent("open_action_item", Bundle().apply {
                    putInt("info_type", item.id.type)
                })
            }
            logEvent("open_item", Bundle().apply {
                putString("location", LocationFormatter.format(root, state))
            })
        }
        // The same holder and timestamp are passed on to the coroutine started in the root's
        // scope.
        root.launch { LogLaunchCoroutine(holder, item, root)() }
    }

    fun logOpenAction() {
        val currentTimeMillis = System.currentTimeMillis()
        // Logged at most once every three minutes.
        if (currentTimeMillis > lastOpenActionTime) {
            // For example, a call at 1,000,000 ms logs and sets 1,180,000, a call at 1,100,000 is
            // skipped, and one at 1,180,001 logs again.
            lastOpenActionTime = currentTimeMillis + 180000L
            logEvent("open_action")
        }
    }

    fun logWidgetAdd(widget: LauncherWidgetItem?) {
        widget?.let {
            // The provider component goes in its short flattened form; a null widget logs nothing.
            val widgetComponent = it.getDragger().getComponentName().flattenToShortString()
            logEvent("widget_add", Bundle().apply {
                putString("widget_component", widgetComponent)
            })
        }
    }

    fun saveAnalyticsEnabled(value: Boolean) {
        prefs.edit {
            putBoolean("dralalio.launcher.key.ANALYTICS", value)
        }
    }

    fun logSearch(query: String?) {
        // A null or empty query sends no event.
        if (!TextUtils.isEmpty(query)) {
            logEvent("search", Bundle().apply {
                putString("search_term", query)
            })
        }
    }

    fun logAddedToFavorites(source: Int) {
        logEvent("added_to_favorites", Bundle().apply {
            putInt("value", source)
        })
    }

    fun logNotifDialogNeutral() {
        logEvent("notif_dialog_neutral")
    }

    fun logNotifDialogChoice(enabled: Boolean) {
        logEvent(if (enabled) "notif_dialog_positive" else "notif_dialog_negative")
    }

    fun logEvent(eventName: String, args: Bundle = Bundle()) {
        // The opt-out flag is checked on every call, so it overrides the stored preference for all
        // events.
        if (!FeatureFlags.isAnalyticsOptOut()) {
            firebaseAnalytics.logEvent(eventName, args)
        }
    }

    fun logTypedEvent(type: EventType) {
        // Types with no mapped name are ignored.
        EventNames.eventName(type)?.let {
            logEvent(it)
        }
    }

    fun showAnalyticsDialog(context: LauncherContext) {
        val content = context.resources.getString(R.string.dialog_analytics_text)
        context.dialogManager.show { dialog ->
            dialog.setTitleRes(R.string.pref_analytics)
            dialog.setMessage(content)
            // Button labels follow the current flag; positive always means enable and neutral
            // always means disable.
            val btnPositive = if (isAnalyticsEnabled) R.string.button_keep_enabled else R.string.button_enable
            dialog.setPositiveButton(btnPositive) { _, _ ->
                applyAnalyticsEnabled(true)
            }
            val btnNeutral = if (isAnalyticsEnabled) R.string.button_disable else R.string.button_keep_disabled
            dialog.setNeutralButton(btnNeutral) { _, _ ->
                applyAnalyticsEnabled(false)
            }
        }
    }

    suspend fun getAnalyticsId(): String? {
        val dispatcher = Dispatchers.IO
        return withContext(dispatcher) {
            // The instance id may be null; the lookup runs on the IO dispatcher so callers on the
            // main thread don't block.
            firebaseAnalytics.getFirebaseInstanceId()
        }
    }

    override fun onSharedPreferenceChanged(prefs: SharedPreferences?, key: String?) {
        if (key == "dralalio.launcher.key.ANALYTICS") {
            // Other keys are ignored; the new value is read back from prefs instead of being
            // passed in.
            updateCollectionEnabled(isAnalyticsEnabled)
        }
    }

    companion object
}

// The root's parts in the forms the logger reads them by.
/** Whether the item is opened from the long-press actions popup (it is showing). */
private val ActionsManager.isEnabled: Boolean
    get() = hasActiveDialog()
/** The widget's provider component, under the name the widget_add event reads it by. */
private fun LauncherWidgetItem.getDragger(): ComponentKey = getComponent()
private val LauncherContext.resources
    get() = context.resources
