/*
 * Fetches weather with exponential-backoff retries, then, on the main thread, schedules the next
 * refresh and keeps the new data or drops stale data.
 */
package dralalio.launcher.weather

import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.ServerConnectionException

internal suspend fun WeatherProvider.refreshWeather(range: WeatherRange) {
    // Up to 10 attempts, with delays starting at 2 s and capped at 10 min; any
    // non-ServerConnectionException is thrown from shouldRetry itself.
    val newData = LauncherUtil.retryExponentialBackoff(maxAttempts = 10, initialDelay = 2 * 1000L, maxDelay = 10 * 60 * 1000L, shouldRetry = { exception ->
        when (exception) {
            is ServerConnectionException -> exception.retryable
            else -> throw exception
        }
    })
        {
            calculateNewWeather(range)
        }

    LauncherUtil.assertMainThread()
    val now = System.currentTimeMillis()
    // Set even when the fetch failed, e.g. now = T gives T + 7,200,000 ms.
    nextRefreshTime = now + 2 * 3600 * 1000

    if (newData != null) {
        weatherData = newData
    } else {
        // drop the current weather once it is older than twelve hours
        val current = weatherData
        if (current != null && now > current.createdTimestamp + 12 * 3600 * 1000) {
            weatherData = null
        }
    }
}
