/*
 * Keeps a label of current calendar events up to date for an at-a-glance controller. Events for
 * the next two days are loaded on the IO dispatcher and reloaded when the calendar provider
 * broadcasts a change, when the calendar filter preference changes, when a READ_CALENDAR
 * permission result arrives, or when a clock tick passes nextChangeTime. Between reloads, each
 * tick rebuilds the label from the cached events, and the controller is told to rebuild only when
 * the label changes. Without calendar permission, nothing is loaded and a permission onboarding
 * feature is registered instead. The constructor registers listeners and a receiver that dispose
 * removes again.
 */
package app.purchase

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.provider.CalendarContract
import dralalio.launcher.R
import dralalio.launcher.core.LauncherRoot
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CalendarMonitor(
    private val listener: AtAGlanceController,
    private val launcher: LauncherRoot
) : BroadcastReceiver(),
    ActivityResultHost.ResultListener,
    ClockWidget.TickListener,
    OnboardingProvider,
    SharedPreferences.OnSharedPreferenceChangeListener
{
    private val repository = launcher.calendarManager

    private var currentWindow: TimeSlotLabel? = null
    // The last loaded event list; updateWindow rebuilds the label from it on ticks without
    // reloading.
    private var events: List<CalendarEvent> = emptyList()
    // Guards the receiver so it is never registered twice and only unregistered while registered;
    // Android throws when unregistering a receiver that is not registered.
    private var receiverRegistered = false

    // Tick time after which a tick triggers a full reload instead of only recomputing the label.
    private var nextChangeTime: Long = 0

    val window: TimeSlotLabel?
        get() = currentWindow

    private val context: Context
        get() = launcher.context

    init {
        launcher.preferences.registerOnSharedPreferenceChangeListener(this)

        launcher.activityResultHost.addListener(this)

        launcher.clockWidget.addListener(this)

        // The receiver is registered before the first load, so provider changes that happen during
        // that load still cause a refresh.
        registerChangeReceiver()
        refreshEvents()
    }

    fun dispose() {
        launcher.preferences.unregisterOnSharedPreferenceChangeListener(this)

        launcher.activityResultHost.removeListener(this)

        launcher.clockWidget.removeListener(this)

        launcher.onboarding.register(OnboardingFeature.GRANT_CALENDAR_PERMISSION, this)
        unregisterChangeReceiver()
    }

    // @see android.content.BroadcastReceiver#onReceive
    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent passes; any action other than ACTION_PROVIDER_CHANGED throws
        // IllegalArgumentException.
        require(intent == null || intent.action == Intent.ACTION_PROVIDER_CHANGED)

        refreshEvents()
    }

    // @see android.content.SharedPreferences.OnSharedPreferenceChangeListener#onSharedPreferenceChanged
    override fun onSharedPreferenceChanged(preferences: SharedPreferences?, key: String?) {
        if (key == "dralalio.launcher.key.CALENDAR_ID_FILTER") {
            refreshEvents()
        }
    }

    // Never consumes an activity result.
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        return false
    }

    override fun onTick(now: Long) {

        // With no current label, ticks do nothing, so only broadcasts, preference changes or
        // permission results can create the first label.
        currentWindow?.also { window ->

            if (now >= window.getStartMillis()) {

                if (now > nextChangeTime) {
                    refreshEvents()
                }
                else {
                    updateWindow(now)
                }
            }
        }
    }

    override fun onPermissionResult(activity: Activity, requestCode: Int, permission: String, granted: Boolean): Boolean {
        // Returns true for READ_CALENDAR whether or not it was granted; refreshEvents checks the
        // permission again itself.
        if (permission != Manifest.permission.READ_CALENDAR) {
            return false
        }
        launcher.onboarding.register(OnboardingFeature.GRANT_CALENDAR_PERMISSION, this)
        refreshEvents()
        return true
    }

    override fun isFeaturePending(feature: OnboardingFeature): Boolean {
        require(feature == OnboardingFeature.GRANT_CALENDAR_PERMISSION)

        // Pending only when the pro flag is set, events are enabled (default false) and calendar
        // permission is still missing.
        return launcher.textRenderer.isPro &&
                launcher.preferences.getBoolean("dralalio.launcher.key.CALENDAR_EVENTS_ENABLED", false) &&
                !launcher.permissions.hasCalendarPermission()
    }

    override fun createDialog(feature: OnboardingFeature, builder: DialogChoiceItem.ItemBuilder): DialogChoiceItem {
        require(feature == OnboardingFeature.GRANT_CALENDAR_PERMISSION)

        return DialogChoiceItem(
            builder,
            R.string.dialog_permission_required_calendar_appointments,
            user = R.string.button_grant_permission,
            extras = R.drawable.ic_event_24dp,
            clickListener = { builder, which ->
                launcher.launch {
                    // Any result other than GRANTED opens the events preference dialog.
                    if (launcher.permissions.requestPermission(Manifest.permission.READ_CALENDAR) != PermissionState.GRANTED) {
                        repository.showEventsPreferenceDialog()
                    }
                }
            })
    }

    fun refreshEvents() {

        // Without permission the old events and label are left untouched.
        if (!launcher.permissions.hasCalendarPermission()) {
            launcher.onboarding.register(OnboardingFeature.GRANT_CALENDAR_PERMISSION, this)
        }
        else {

            launcher.launch {

                // Example: now is Monday 10:00, so nextChangeTime becomes Tuesday 10:00 and
                // endTime Wednesday 10:00; adding DATE keeps the local wall-clock time.
                val time = Calendar.getInstance()

                val now = time.timeInMillis

                time.add(Calendar.DATE, 1)
                nextChangeTime = time.timeInMillis

                time.add(Calendar.DATE, 1)
                val endTime = time.timeInMillis

                events = withContext(Dispatchers.IO) {
                    repository.getSimpleCalendarEvents(now, endTime)
                }

                // with spanning events, refresh again at the next midnight.
                if (events.any { it.span != 0 }) {

                    // Starts again from now and adds one day after AppUtils.clearTimeOfDay, so
                    // nextChangeTime is moved earlier than the one-day mark.
                    time.timeInMillis = now
                    AppUtils.clearTimeOfDay(time)
                    time.add(Calendar.DATE, 1)

                    nextChangeTime = time.timeInMillis
                }

                // create new label.
                updateWindow(now)
            }
        }
    }

    private fun updateWindow(now: Long) {
        val window = buildWindow(events, now)
        // Relies on TimeSlotLabel equality, so the listener is not notified when the rebuilt label
        // matches the old one.
        if (currentWindow != window) {
            currentWindow = window
            listener.rebuildInfo()
        }
    }

    private fun buildWindow(events: List<CalendarEvent>, now: Long): TimeSlotLabel? {

        if (events.isNotEmpty()) {

            // Ends as the earliest display start, event end or begin time not before now, or stays
            // Long.MAX_VALUE if there is none.
            var next = Long.MAX_VALUE
            val current = mutableListOf<CalendarEvent>()

            val intervals = events.map { EventInterval(it) }

            for (interval in intervals) {

                // The display interval includes its start and excludes its end. Example: a timed
                // event from 15:00 to 16:00 with now at 10:00 has start 03:00, so it is current,
                // and next becomes 15:00 because its begin time comes before its end.
                if (interval.start <= now && interval.end > now) {
                    current.add(interval.event)
                }

                if (now <= interval.start && next > interval.start) {
                    next = interval.start
                }
                if (now <= interval.end && next > interval.end) {
                    next = interval.end
                }

                val begin = interval.event.beginTime
                if (now <= begin && next > begin) {
                    next = begin
                }
            }

            // Returns null when there are no events or none is current, even if upcoming ones
            // exist.
            if (current.isNotEmpty()) {

                return TimeSlotLabel(context, launcher.clockWidget, current, next)
            }
        }

        return null
    }

    // an event is shown from 6 hours (all-day) or 12 hours (others) before it begins until it ends
    class EventInterval(val event: CalendarEvent) {
        /**
         * Example: an all-day event beginning at 00:00 appears from 18:00 the previous day.
         */
        val start = if (event.allDay) event.beginTime - 21600000 else event.beginTime - 43200000
        val end = event.endTime
    }

    private fun registerChangeReceiver() {

        if (!receiverRegistered) {
            val filter = IntentFilter(Intent.ACTION_PROVIDER_CHANGED)
            // Only provider-change broadcasts for content URIs with the calendar authority are
            // delivered.
            filter.addDataScheme("content")
            filter.addDataAuthority(CalendarContract.AUTHORITY, null)
            context.registerReceiver(this, filter)
            receiverRegistered = true
        }
    }

    private fun unregisterChangeReceiver() {

        if (receiverRegistered) {
            context.unregisterReceiver(this)
            receiverRegistered = false
        }
    }

    companion object
}
