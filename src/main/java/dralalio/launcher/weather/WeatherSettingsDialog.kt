/*
 * Builds the weather settings dialog from a title, a hint, an enable toggle and a custom layout
 * bound by WeatherContentBinder. WeatherEnabledSaver persists the toggle's changes. The enabled
 * state is read once here and passed to both the toggle and the binder, so the settings rows match
 * the toggle's starting state.
 */
package dralalio.launcher.weather

import dralalio.launcher.R
import dralalio.launcher.dialog.SimpleDialogSheet
import dralalio.launcher.dialog.SimpleSelectionItem.DialogBuilder

internal class WeatherSettingsDialog(
    val manager: WeatherManager
) : (DialogBuilder) -> Unit {

  override fun invoke(builder: DialogBuilder) {
    with(builder) {
      setTitleRes(R.string.pref_weather)

      addMessage(R.string.weather_forecast_hint)

      val isChecked = manager.computeWeatherEnabled()
      // The toggle is Pro-gated through the purchase model, and its checked state comes from the
      // stored setting.
      addEnableToggle(manager.appContainer.navigator, isChecked, WeatherEnabledSaver(this@WeatherSettingsDialog))

      val binder = WeatherContentBinder(this@WeatherSettingsDialog, isChecked)
      setCustomContent(R.layout.weather_dialog_content, binder::bindContent)
    }
  }

  class WeatherEnabledSaver(val dialog: WeatherSettingsDialog) : (SimpleDialogSheet, Boolean) -> Unit {
    override fun invoke(p1: SimpleDialogSheet, value: Boolean) {
      val preferences = dialog.manager.preferences()
      val edit = preferences.edit()
      edit.putBoolean("dralalio.launcher.key.WEATHER_ENABLED", value)
      edit.apply()
      // The flag is written first. Turning weather on while no location is saved then also
      // registers the manager's activity callback.
      if (value) {
        if (dialog.manager.getSavedLocation() == null)
          dialog.manager.registerActivityCallback()
      }
    }

  }
}
