/*
 * Gathers weather, battery and calendar data into one snapshot for the home screen and keeps each
 * data provider in step with user settings. Each provider exists only while its setting is on and
 * launcher.textRenderer.isPro is true, so updateWidgets creates or tears providers down whenever a
 * setting or the entitlements change. rebuildInfo reads every live provider into an immutable
 * AtAGlanceInfo and notifies registered UpdateListeners. Calendar taps go through tryOpenCalendar
 * and launchCalendar, which either start a view-time activity or show the calendar widget.
 */
package app.purchase

import android.content.ActivityNotFoundException
import android.content.SharedPreferences
import common.withNewTaskFlags
import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.util.ViewUtils
import dralalio.launcher.weather.WeatherProvider

class AtAGlanceController(private val launcher: LauncherRoot) : PurchaseModel.PurchaseListener, SharedPreferences.OnSharedPreferenceChangeListener {
    private var weatherWidget: WeatherProvider? = null
    private var batteryMonitor: BatteryMonitor? = null
    private var calendarMonitor: CalendarMonitor? = null

    /**
     * Stays all-null until the first rebuildInfo, and each field is null whenever its provider is
     * off.
     */
    private var info: AtAGlanceInfo = AtAGlanceInfo(null, null, null)

    private val listeners: MutableList<UpdateListener> = ArrayList()
    /**
     * Read only here and in onSharedPreferenceChanged, so changing it never rebuilds providers or
     * the snapshot.
     */
    private var calendarOpenDirectly = launcher.preferences.getBoolean("dralalio.launcher.key.CALENDAR_OPEN_DIRECTLY", false)

    init {
        launcher.navigator.addListener(this)
        // Runs before any listener is added, so the snapshot built here notifies nobody, including
        // the home-screen listener added below.
        updateWidgets()
        launcher.preferences.registerOnSharedPreferenceChangeListener(this)
        // A new snapshot redraws the home tile (HomeScreen.onRefresh).
        addListener(object : UpdateListener { override fun onUpdate() = launcher.homeScreen.swipeController.onRefresh() })
    }

    // Creates or tears down each provider to match its preference and rebuilds the info if any changed.
    private fun updateWidgets() {
        // The three gates share this flag, so when it is false every provider is torn down,
        // whatever its own setting says.
        val textReady = launcher.textRenderer.isPro
        val prefs = launcher.settings
        val weatherEnabled = prefs.getBoolean("dralalio.launcher.key.WEATHER_ENABLED", false) && textReady
        val batteryEnabled = prefs.getBoolean("dralalio.launcher.key.SHOW_BATTERY", false) && textReady
        val calendarEnabled = prefs.getBoolean("dralalio.launcher.key.CALENDAR_EVENTS_ENABLED", false) && textReady

        var updated = false
        // Acts only when the wanted state differs from the current one: enabled with a null
        // provider creates it, disabled with a live provider destroys it, and matching states do
        // nothing.
        if (weatherEnabled != (weatherWidget != null)) {
            weatherWidget = if (weatherEnabled) {
                WeatherProvider(this, launcher)
            } else {
                weatherWidget?.onDestroy()
                null
            }
            updated = true
        }
        if (batteryEnabled != (batteryMonitor != null)) {
            batteryMonitor = if (batteryEnabled) {
                BatteryMonitor(this, launcher.executors.scheduler, launcher.context)
            } else {
                batteryMonitor?.stop()
                null
            }
            updated = true
        }
        if (calendarEnabled != (calendarMonitor != null)) {
            calendarMonitor = if (calendarEnabled) {
                CalendarMonitor(this, launcher)
            } else {
                calendarMonitor?.dispose()
                null
            }
            updated = true
        }
        // The snapshot is rebuilt once, even when several providers changed in the same pass.
        if (updated) {
            rebuildInfo()
        }
    }

    /**
     * Only asks weather to refresh, and does nothing while weather is off.
     */
    fun getItems() {
        weatherWidget?.onRefresh()
    }

    fun getInfo(): AtAGlanceInfo {
        return info
    }

    fun refreshCalendar() {
        calendarMonitor?.refreshEvents()
    }

    /** After the user comes back from an opened event: the next event is read again. */
    fun refresh() = refreshCalendar()

    /** Calendar access was just granted: the next event can be read now. */
    fun onPermissionGranted() = refreshCalendar()

    override fun onStateChanged(state: PurchaseModel.Entitlements) {
        updateWidgets()
    }

    fun tryOpenCalendar(): Boolean {
        // The feature flag wins, and launchCalendar still checks calendarOpenDirectly itself, so
        // the result is false only when both are off.
        if (FeatureFlags.isCalendarLaunchEnabled) {
            launchCalendar()
            return true
        }

        if (calendarOpenDirectly) {
            launcher.taskRunner.showCalendarWidget(weatherWidget)
            return true
        }

        return false
    }

    fun rebuildInfo() {
        info = AtAGlanceInfo(weatherWidget?.getLocationOrSaved(), batteryMonitor?.getStatus(), calendarMonitor?.window)
        // Listeners run synchronously in the order they were added.
        for (listener in listeners) {
            listener.onUpdate()
        }
    }

    fun launchCalendar() {
        if (calendarOpenDirectly) {
            val intent = launcher.taskRunner.createViewTimeIntent()
            val context = launcher.context
            intent.withNewTaskFlags()
            intent.sourceBounds = null
            // Falls back to default options when no activity options are available.
            var options = ViewUtils.getActivityOptions(null)
            if (options == null) {
                options = ViewUtils.getDefaultOptions(context)
            }
            try {
                context.startActivity(intent, options)
            } catch (e: ActivityNotFoundException) {
                ErrorLogger.showAppNotAvailable(context)
            } catch (e: Exception) {
                ErrorLogger.reportUnknownError(context, e)
            }
            // Without this return, a successful launch would also open the calendar widget.
            return
        }

        launcher.taskRunner.showCalendarWidget(weatherWidget)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // Null or unrelated keys are ignored.
        when (key) {
            "dralalio.launcher.key.SHOW_BATTERY" -> { updateWidgets(); }
            "dralalio.launcher.key.CALENDAR_EVENTS_ENABLED" -> { updateWidgets(); }
            "dralalio.launcher.key.WEATHER_ENABLED" -> { updateWidgets(); }
            "dralalio.launcher.key.CALENDAR_OPEN_DIRECTLY" -> { calendarOpenDirectly = launcher.preferences.getBoolean("dralalio.launcher.key.CALENDAR_OPEN_DIRECTLY", false); }
        }
    }

    fun addListener(listener: UpdateListener) {
        // Duplicates are allowed, so a listener added twice is notified twice, and each remove
        // drops only one copy.
        listeners.add(listener)
    }

    fun removeListener(listener: UpdateListener) {
        listeners.remove(listener)
    }

    interface UpdateListener {
        fun onUpdate()
    }

    data class AtAGlanceInfo(val weather: WeatherProvider.WeatherForecast?, val battery: BatteryMonitor.BatteryInfo?, val calendarEvent: TimeSlotLabel?)
}
