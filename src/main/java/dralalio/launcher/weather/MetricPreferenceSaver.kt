/*
 * Takes a one-element selection and stores it as the metric-units preference, but writes only when
 * it differs from the value given at construction.
 */
package dralalio.launcher.weather

internal class MetricPreferenceSaver(
    private val manager: WeatherManager,
    private val useMetric: Boolean
) : (Collection<Boolean>) -> Unit {

  override fun invoke(values: Collection<Boolean>) {
    require(values.size == 1)
    val newValue = values.first()
    if (useMetric != newValue) {
      val editor = manager.preferences().edit()
      editor.putBoolean("dralalio.launcher.key.USE_METRIC_UNITS", newValue)
      editor.apply()
    }
  }
}
