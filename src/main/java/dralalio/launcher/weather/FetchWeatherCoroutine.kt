/*
 * Fetches weather over an authenticated HTTP request, parsing the response body and caching the
 * raw text only when parsing yields data.
 */
package dralalio.launcher.weather

import okhttp3.Request

internal suspend fun WeatherProvider.fetchNewWeather(range: WeatherRange) : WeatherData? {
    // Without a token no request is sent and the caller gets null.
    val idToken = root.http.token ?: return null

    val request = Request.Builder()
        .url("https://app-backend.example/api/weather?lat=${range.min}&long=${range.max}&lang=en")
        .header("Authorization", "Bearer " + idToken)
        .build()

    return root.http.execute(request, { data: String ->
        parseWeather(data, System.currentTimeMillis()).also { result -> if (result != null)
            { this.saveWeatherCache(data) } }
    })
}
