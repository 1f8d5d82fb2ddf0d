/*
 * Answers "what is the weather at time now" by interpolating between forecast points. At
 * construction the current point and the hourly points are merged into one list sorted by
 * timestamp. pointAt blends the two points around the requested time, and getSummaryAt turns that
 * point into a formatted temperature and an icon. Each call of setCreatedTimestamp with converted
 * false rewrites every temperature in place with celsiusToFahrenheit.
 */
package dralalio.launcher.weather

import dralalio.launcher.util.MathUtils
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable class WeatherData (
    @SerialName("currently") private val current: HourlyWeatherDataPoint,
    val hourly: WeatherDataPointCollection<HourlyWeatherDataPoint> = WeatherDataPointCollection(null, null, emptyList()),
    val daily: WeatherDataPointCollection<DailyWeatherDataPoint> = WeatherDataPointCollection(null, null, emptyList())
) {
    /**
     * Transient, so it is not encoded and stays 0 after decoding until setCreatedTimestamp sets
     * it.
     */
    @Transient var createdTimestamp = 0L
        private set

    // current point followed by the hourly points, sorted by time
    private val currentAndHourlyWeather = ArrayList<HourlyWeatherDataPoint>(hourly.data.size + 1).apply {
        // The list stores references to the same objects as current and hourly.data, so in-place
        // temperature conversion shows up here too.
        add(current)
        addAll(hourly.data)

        if (size > 1) {
            sortWith(HourlyTimeComparator())
        }
    }

    private fun toCurrentSummary(point: HourlyWeatherDataPoint): WeatherProvider.WeatherForecast {
        return with(WeatherManager) {
            val summary = formatTemperature(point.temperature)
            val icon = point.icon?.let { getIconRes(it) }
            return WeatherProvider.WeatherForecast(summary, icon)
        }
    }

    private fun interpolate(a: HourlyWeatherDataPoint?, b: HourlyWeatherDataPoint, now: Long): HourlyWeatherDataPoint {
        // With no earlier point, the later point is returned unchanged.
        a ?: return b

        val timeA = a.timestamp
        val timeB = b.timestamp
        // Equal timestamps give a zero-length span, so b is returned instead of interpolating.
        if (timeA == timeB) {
            return b
        }

        // pointAt satisfies both checks by passing neighbours from the sorted list with
        // a.timestamp <= now < b.timestamp.
        require(timeA < timeB) { "$timeA > $timeB" }
        require(timeA <= now && now <= timeB) { "now ($now) not in between $timeA and $timeB" }

        // Example: a at 1000, b at 3000 and now 1500 give p 0.25, so the temperature is a + 0.25 ×
        // (b − a) and the icon is a's, since p is below 0.5.
        val p = MathUtils.inverseLerp(timeA, timeB, now)
        val temperature = a.temperature + (b.temperature - a.temperature) * p
        val icon = if (p < 0.5f) a.icon else b.icon

        val precipProbability = a.precipProbability + (b.precipProbability - a.precipProbability) * p
        return HourlyWeatherDataPoint(now / 1000, icon, temperature, precipProbability)
    }

    private fun convertTemperatures() {
        with(WeatherManager) {
            // Nothing guards against a repeat, so running this twice converts the temperatures
            // twice.
            current.temperature = celsiusToFahrenheit(current.temperature)
            for (h in hourly.data) {
                h.temperature = celsiusToFahrenheit(h.temperature)
            }
            for (d in daily.data) {
                d.temperatureLow = celsiusToFahrenheit(d.temperatureLow)
                d.temperatureHigh = celsiusToFahrenheit(d.temperatureHigh)
            }
        }
    }

    fun pointAt(now: Long): HourlyWeatherDataPoint? {
        // valid up to 12 hours after the current point and 1 hour after the last known point
        if (now <= current.timestamp + 43_200_000
            && currentAndHourlyWeather.isNotEmpty()
            && now <= currentAndHourlyWeather.last().timestamp + 3_600_000
            ) {

            // Finds the first point strictly after now and blends it with the one before it.
            var previous: HourlyWeatherDataPoint? = null
            for (point in currentAndHourlyWeather) {
                if (now < point.timestamp) {
                    return interpolate(previous, point, now)
                }
                previous = point
            }
            // now is at or after the last point but within the hour allowed above, so the last
            // point is returned as is.
            return interpolate(null, currentAndHourlyWeather.last(), now)
        }
        return null
    }

    fun setCreatedTimestamp(converted: Boolean, value: Long) {
        if (!converted) {
            convertTemperatures()
        }
        createdTimestamp = value
    }

    fun getSummaryAt(now: Long): WeatherProvider.WeatherForecast? {
        val point = pointAt(now)
        return point?.let {
            toCurrentSummary(it)
        }
    }

    class HourlyTimeComparator<T> : Comparator<T> {
        override fun compare(o1: T, o2: T): Int {
            // These casts throw ClassCastException for anything other than HourlyWeatherDataPoint.
            val timestamp1 = (o1 as HourlyWeatherDataPoint).timestamp
            val timestamp2 = (o2 as HourlyWeatherDataPoint).timestamp
            return compareValues(timestamp1, timestamp2)
        }
    }
}
