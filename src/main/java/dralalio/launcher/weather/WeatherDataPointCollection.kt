/*
 * Groups a generic list of items with optional summary and icon text.
 */
package dralalio.launcher.weather

import kotlinx.serialization.Serializable

/**
 * Decoding requires data, while a missing summary or icon becomes null.
 */
@Serializable
data class WeatherDataPointCollection<T>(
    val summary: String? = null,
    val icon: String? = null,
    val data: List<T>,
)
