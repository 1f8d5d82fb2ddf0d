/*
 * Fills in a ChoiceSheet builder for weather units, with true meaning metric and false meaning
 * imperial, and preselects the current choice.
 */
package dralalio.launcher.weather

import dralalio.launcher.R
import dralalio.launcher.dialog.ChoiceSheet

internal class UnitPreferenceLambda(
    internal val weatherManager: WeatherManager,
    internal val currentMetric: Boolean
) : (ChoiceSheet<Boolean>.Builder) -> Unit {

    override fun invoke(builder: ChoiceSheet<Boolean>.Builder) {
        builder.setTitleRes(R.string.pref_weather_units)
        builder.addItem(true, R.string.weather_unit_metric)
        builder.addItem(false, R.string.weather_unit_imperial)

        builder.setSelected(currentMetric)
        // Completion goes to a MetricPreferenceSaver given the same manager and the starting
        // value.
        builder.setOnComplete(MetricPreferenceSaver(weatherManager, currentMetric))
    }
}
