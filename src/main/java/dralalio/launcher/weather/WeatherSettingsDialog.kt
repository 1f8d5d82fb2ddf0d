package dralalio.launcher.weather

import dralalio.launcher.R
import dralalio.launcher.dialog.SimpleSelectionItem.DialogBuilder

internal class WeatherSettingsDialog(
    val manager: WeatherManager
) : (DialogBuilder) -> Unit {

  override fun invoke(builder: DialogBuilder) {
    with(builder) {
      setTitleRes(R.string.pref_weather)
      addDivider()

      addMessage(R.string.weather_forecast_hint)

      val isChecked = manager.isWeatherEnabled()
      // The toggle's enabled state comes from the location request, and its checked state from the
      // stored setting.
      val isEnabled = manager.container.requestCurrentLocation()
      addEnableToggle(isEnabled, isChecked, WeatherEnabledSaver(this@WeatherSettingsDialog))

      // The binder keeps the checked state read when the dialog is built.
      val binder = WeatherContentBinder(this@WeatherSettingsDialog, isChecked)
      setCustomContent(R.layout.weather_dialog_content, binder::bindContent)
    }
  }
}
