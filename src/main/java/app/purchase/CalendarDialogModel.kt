/*
 * Builds the data for an agenda sheet: weather forecast points and calendar events. The
 * constructor reads hourly and daily points from the weather provider straight away. It then
 * launches a coroutine on the screen's scope that loads the events and calls onLoaded after they
 * are set, so the callback sees all three lists filled. A missing provider or disabled calendar
 * leaves the matching lists empty, and bind hands the model to CalendarDialog.
 */
package app.purchase

import dralalio.launcher.core.LauncherScreen
import dralalio.launcher.dialog.DialogController
import dralalio.launcher.dialog.DialogHost
import dralalio.launcher.dialog.SelectionItem
import dralalio.launcher.weather.DailyWeatherDataPoint
import dralalio.launcher.weather.HourlyWeatherDataPoint
import dralalio.launcher.weather.WeatherProvider
import dralalio.launcher.weather.WeatherData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Calendar

class CalendarDialogModel(
    private val scope: LauncherScreen,
    private val settings: CalendarManager,
    val weatherProvider: WeatherProvider?,
    val calendarEnabled: Boolean,
    onLoaded: (CalendarDialogModel) -> Unit
) : SelectionItem() {

    companion object {
        /**
         * The hourly forecast keeps at most this many points after the current one, so together
         * with the current point the list holds up to 13.
         */
        private const val HOURLY_POINT_LIMIT = 12
        private const val DAILY_POINT_LIMIT = 3
    }

    var hourlyPoints: List<HourlyWeatherDataPoint> = emptyList()
        private set

    var dailyPoints: List<DailyWeatherDataPoint> = emptyList()
        private set

    var calendarEvents: List<CalendarEvent> = emptyList()
        private set

    /** Taps on the hourly forecast go to the weather provider. */
    val onClickListener: WeatherProvider?
        get() = weatherProvider

    init {
        refreshWeatherData()
        scope.launch {
            refreshCalendarEvents()
            onLoaded(this@CalendarDialogModel)
        }
    }

    private fun refreshWeatherData() {
        val data = weatherProvider?.getCurrentWeather()
        if (data == null) {
            hourlyPoints = emptyList()
            dailyPoints = emptyList()
            return
        }

        val currentTime = System.currentTimeMillis()
        hourlyPoints = loadHourlyPoints(data, currentTime)
        dailyPoints = loadDailyPoints(data, currentTime)
    }

    private fun loadHourlyPoints(
        data: WeatherData,
        currentTime: Long,
    ): List<HourlyWeatherDataPoint> {
        // With no point covering the current time the hourly list stays empty; the filter is
        // strict so that point is not repeated when limitAroundPoint puts it first.
        val currentWeatherPoint = data.pointAt(currentTime) ?: return emptyList()
        val points =
            data.hourly.data
                .filter { it.timestamp > currentWeatherPoint.timestamp }
                .take(HOURLY_POINT_LIMIT)
        return points.limitAroundPoint(currentWeatherPoint)
    }

    private fun loadDailyPoints(
        data: WeatherData,
        currentTime: Long,
    ): List<DailyWeatherDataPoint> {
        // Midnight today in local time; tomorrowTime is that plus 24 hours, and a daily point
        // below it counts as today.
        val midnightTime =
            Calendar.getInstance().apply {
                timeInMillis = currentTime
                AppUtils.clearTimeOfDay(this)
            }.timeInMillis
        val tomorrowTime =
            Calendar.getInstance().apply {
                timeInMillis = currentTime
                AppUtils.clearTimeOfDay(this)
                add(Calendar.HOUR_OF_DAY, 24)
            }.timeInMillis
        // Days before midnight are dropped, so if the first remaining day is tomorrow or later the
        // check below returns an empty list.
        val points =
            data.daily.data
                .filter { it.timestamp >= midnightTime }
                .take(DAILY_POINT_LIMIT)
        val firstPoint = points.firstOrNull()
        // Only show the forecast when it starts with today
        if (firstPoint != null && firstPoint.timestamp < tomorrowTime) {
            return points
        }
        return emptyList()
    }

    suspend fun refreshCalendarEvents() {
        calendarEvents = if (!calendarEnabled) {
            emptyList()
        } else {
            // Event window in days: 30 when the text renderer reports isPro, otherwise 3.
            val daysAhead = if (scope.textRenderer.isPro) 30 else 3

            // The event query runs on the IO dispatcher, and the result is assigned back in the
            // caller's context.
            withContext(Dispatchers.IO) {
                settings.getEventsForDays(daysAhead)
            }
        }
    }

    /**
     * Each bind creates a new CalendarDialog over this same model.
     */
    override fun bind(cb: DialogHost): DialogController<out SelectionItem> =
        CalendarDialog(cb, this)
}

/**
 * The hourly forecast shown from [point] on: the point that covers the current time first (the
 * list labels it "now"), then the points after it.
 */
private fun List<HourlyWeatherDataPoint>.limitAroundPoint(point: HourlyWeatherDataPoint): List<HourlyWeatherDataPoint> =
    listOf(point) + this

/** The agenda sheet's model under the name CalendarManager.showCalendarWidget builds it by. */
typealias CalendarSettings = CalendarDialogModel
