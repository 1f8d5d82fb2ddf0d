/*
 * Holds one serializable hourly weather reading with a scaled timestamp.
 */
package dralalio.launcher.weather

import kotlinx.serialization.Serializable

@Serializable
class HourlyWeatherDataPoint(
        private val time: Long,
        val icon: String? = null,
        var temperature: Float,
        val precipProbability: Float
) {
    /**
     * For example, a time of 3600 gives 3600000.
     */
    val timestamp: Long = time * 1000
}
