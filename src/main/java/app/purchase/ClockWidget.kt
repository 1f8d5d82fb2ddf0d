/*
 * Keeps a formatted clock string current and tells tick listeners each time the time is refreshed.
 * Time-tick, time-changed and time-zone broadcasts, and changes to the 12/24-hour setting, all
 * lead to updateTime, which rebuilds timeText from the shared calendar and the patterns set in
 * reloadPreferences. Updates apply only while active: onTick from the home event dispatcher
 * registers the receiver and activates, onRefresh unregisters and deactivates, and onFinished
 * removes the settings observer. The init order matters, because the calendar must exist before
 * text is built, and registering the receiver sets the flag that the settings observer
 * registration checks.
 */
package app.purchase

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.provider.Settings
import android.text.SpannableStringBuilder
import android.text.format.DateFormat
import android.text.style.TextAppearanceSpan
import dralalio.launcher.R
import dralalio.launcher.core.Callback
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.util.SdkVersionFlags
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

private const val KEY_SHOW_CLOCK = "dralalio.launcher.key.SHOW_CLOCK"
private const val KEY_WEATHER_ENABLED = "dralalio.launcher.key.WEATHER_ENABLED"

class ClockWidget(private val launcher: LauncherContext) : Callback, HomeEventDispatcher.TickListener {

    interface TickListener {
        fun onTick(time: Long)
    }

    companion object

    private val context = launcher.context
    private val handler = Handler()
    private var active = false
    private var timeUpdatePattern: CharSequence = ""
    private var is24Hour: Boolean = false
    private var showAmPm: Boolean = false
    var offset: Int = 0
        private set
    var timeText: CharSequence = ""
        private set
    private var shortTimePattern: CharSequence = ""
    private var datePattern: CharSequence = ""
    private var registered: Boolean = false
    private val listeners = mutableListOf<TickListener>()
    private lateinit var calendar: Calendar

    // null shows the real time, otherwise the clock shows this hour.
    private var debugHourOverride: Int? = null

    /**
     * On a zone change the calendar is rebuilt for the zone named in the intent before refreshing;
     * tick and time-changed broadcasts only refresh.
     */
    private val timeReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            if (Intent.ACTION_TIMEZONE_CHANGED == intent.action) {
                val timeZoneName = intent.getStringExtra("time-zone")
                // A missing extra gives null, which makes updateTimeZone fall back to the default
                // zone.
                updateTimeZone(timeZoneName)
            }
            updateTime()
        }
    }

    private var settingsObserver: ContentObserver = TimeSettingsObserver(handler)

    init {
        // Must run first, since calendar is lateinit and buildTimeText reads it.
        updateTimeZone(null)
        reloadPreferences()
        registerTimeReceiver()
        timeText = buildTimeText()
        launcher.addCallback(this)
        launcher.eventDispatcher.addListener(this)
        // Works only because registerTimeReceiver already set registered to true; calling it
        // earlier would skip the observer.
        registerSettingsObserver()
    }

    private fun updateTime() {
        // While inactive neither the text nor the listeners change; setActive(true) catches up.
        if (!active) return
        // Demo mode pins the calendar to a fixed instant.
        val millis = if (DemoMode.useFixedTime()) 1_535_635_193_000L else System.currentTimeMillis()
        calendar.timeInMillis = millis
        timeText = buildTimeText()
        for (listener in listeners) {
            listener.onTick(millis)
        }
    }

    /**
     * With an hour override, formats a fresh default-zone calendar at that hour and minute zero,
     * e.g. override 9 with pattern "h:mm" gives "9:00"; otherwise it formats the shared calendar.
     */
    private fun buildTimeText(): CharSequence {
        if (DemoMode.useFixedClockText()) return "13:37"
        val hourOverride = debugHourOverride
        val timeBaseline: Calendar =
            if (hourOverride != null) {
                Calendar.getInstance().apply {
                    set(Calendar.HOUR_OF_DAY, hourOverride)
                    set(Calendar.MINUTE, 0)
                }
            } else {
                calendar
            }

        val main: CharSequence = DateFormat.format(timeUpdatePattern, timeBaseline)
        return if (!showAmPm) {
            main
        } else {
            val spannable = SpannableStringBuilder().append(main)
            // The marker is appended with its own text style; if the append throws, the plain time
            // is returned.
            try {
                spannable.append(
                    " " + DateFormat.format("a", timeBaseline),
                    TextAppearanceSpan(context, R.style.ClockAmPmText),
                    0
                )
            } catch (e: UnsupportedOperationException) {
                // Keep the time without the AM/PM marker.
            }
            spannable
        }
    }

    private fun setActive(value: Boolean) {
        // Acts only on a real change, so the repeated setActive(true) from each onTick does not
        // force an extra update.
        if (active != value) {
            active = value
            if (value) {
                updateTime()
            }
        }
    }

    private fun registerSettingsObserver() {
        // Watches the 12/24-hour setting, including descendant URIs, only once the time receiver
        // is in place.
        if (registered) {
            context.contentResolver.registerContentObserver(
                Settings.System.getUriFor(Settings.System.TIME_12_24), true, settingsObserver
            )
        }
    }

    private fun unregisterSettingsObserver() {
        context.contentResolver.unregisterContentObserver(settingsObserver)
    }

    /**
     * Offset in milliseconds at that instant, daylight saving included, e.g. a UTC+2 zone gives
     * 7_200_000.
     */
    private fun offsetFor(time: Long = System.currentTimeMillis(), timeZone: TimeZone = TimeZone.getDefault()): Int {
        return timeZone.getOffset(time)
    }

    private fun registerTimeReceiver() {
        // onTick calls this on every tick, so the flag keeps the receiver from being registered
        // twice.
        if (!registered) {
            registered = true
            registerReceiver()
            // The default zone may have changed while no broadcasts were received.
            updateTimeZone(null)
        }
    }

    private fun registerReceiver() {
        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_TIME_TICK)
        filter.addAction(Intent.ACTION_TIME_CHANGED)
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED)
        // Broadcasts are delivered on the handler's thread, the one that built this object.
        context.registerReceiver(timeReceiver, filter, null, handler)
    }

    private fun updateTimeZone(tz: String?) {
        val timeZone = if (tz == null) TimeZone.getDefault() else TimeZone.getTimeZone(tz)
        calendar = Calendar.getInstance(timeZone)
        offset = offsetFor(timeZone = timeZone)
    }

    private fun unregisterTimeReceiver() {
        if (registered) {
            unregisterReceiver()
            registered = false
        }
    }

    private fun unregisterReceiver() {
        context.unregisterReceiver(timeReceiver)
    }

    fun addListener(listener: TickListener) {
        // Duplicates are ignored; listeners are called in the order added.
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    fun removeListener(listener: TickListener) {
        listeners.remove(listener)
    }

    /**
     * Toggles the override: the first call picks an hour from the first matching API check, top
     * down, and the next call clears it; e.g. API 28 but not 29 gives 9.
     */
    fun cycleHourOverride() {
        debugHourOverride = if (debugHourOverride == null) {
            when {
                SdkVersionFlags.isAtLeastApi29 -> 10
                SdkVersionFlags.isAtLeastApi28 -> 9
                SdkVersionFlags.isAtLeastApi27 -> 8
                SdkVersionFlags.isAtLeastApi26 -> 8
                SdkVersionFlags.isAtLeastApi25 -> 7
                SdkVersionFlags.isAtLeastApi24 -> 7
                SdkVersionFlags.isAtLeastApi23 -> 6
                else -> 5
            }
        } else {
            null
        }
        updateTime()
    }

    fun formatDate(time: Long): CharSequence {
        return DateFormat.format(datePattern, time)
    }

    /** The date line of a day in the agenda (weekday, month and day). */
    fun formatDayLabel(time: Long): CharSequence = formatDate(time)

    fun formatShortTime(time: Long): CharSequence {
        return DateFormat.format(shortTimePattern, time)
    }

    /**
     * Runs at construction and on every change to the 12/24-hour setting.
     */
    fun reloadPreferences() {
        val prefs = launcher.preferences
        val locale = Locale.getDefault()
        prefs.getBoolean(KEY_SHOW_CLOCK, true)
        prefs.getBoolean(KEY_WEATHER_ENABLED, false)
        is24Hour = DateFormat.is24HourFormat(context)
        showAmPm = false

        // The AM/PM marker and spaces are dropped from the clock pattern.
        timeUpdatePattern =
            DateFormat.getBestDateTimePattern(locale, if (is24Hour) "HH:mm" else "h:mm")
                .replace("a", "")
                .replace(" ", "")
        // Unlike the clock pattern, the short time keeps the AM/PM marker.
        shortTimePattern = if (is24Hour) "HH:mm" else "h:mm a"
        // The skeleton lets the locale pick order and separators for weekday, month and day.
        datePattern = DateFormat.getBestDateTimePattern(locale, "EEE, MMMd")
    }

    /**
     * Reads the shared calendar, so it reflects the last updateTime or the construction time.
     */
    val formatDateNow: CharSequence
        get() = DateFormat.format(datePattern, calendar)

    // The call forms ClockHsi and CalendarManager use.
    fun formatDateNow(): CharSequence = formatDateNow

    /**
     * The JvmName avoids a clash with the property getter of timeText on the JVM.
     */
    @JvmName("currentTimeText")
    fun getTimeText(): CharSequence = timeText

    /**
     * Each dispatcher tick makes sure broadcasts are received and updates are applied.
     */
    override fun onTick(time: Long) {
        registerTimeReceiver()
        setActive(true)
    }

    /**
     * Stops broadcasts and freezes timeText until the next onTick.
     */
    override fun onRefresh() {
        unregisterTimeReceiver()
        setActive(false)
    }

    override fun onFinished() {
        unregisterSettingsObserver()
    }

    private inner class TimeSettingsObserver(handler: Handler) : ContentObserver(handler) {
        /**
         * Both overloads reload patterns and refresh, so a 12/24-hour switch shows at once.
         */
        override fun onChange(selfChange: Boolean) {
            reloadPreferences()
            updateTime()
        }

        override fun onChange(selfChange: Boolean, uri: Uri?) {
            reloadPreferences()
            updateTime()
        }
    }
}
