/*
 * Holds a pair of float bounds, min and max, as one value.
 */
package dralalio.launcher.weather

data class WeatherRange(val min: Float, val max: Float)
