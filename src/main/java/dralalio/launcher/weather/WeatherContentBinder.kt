/*
 * Fills the weather dialog's custom layout with a clock and date, a fading preview of forecast
 * icons and, when weather is enabled, the location and units rows with their click listeners. The
 * icon cycler runs on the sheet's coroutine scope, so it runs until that scope is cancelled. When
 * weather is disabled, both rows are set to GONE, so they take no space in the layout.
 */
package dralalio.launcher.weather

import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import dralalio.launcher.R
import dralalio.launcher.dialog.SimpleDialogSheet
import kotlinx.coroutines.launch

internal class WeatherContentBinder(
    val dialog: WeatherSettingsDialog,
    private val weatherEnabled: Boolean
) {

  internal fun bindContent(sheet: SimpleDialogSheet, content: View) {
    val locationButton = content.findViewById<View>(R.id.location_button)
    val useMetricButton = content.findViewById<View>(R.id.use_metric_button)

    val glanceView = content.findViewById<ViewGroup>(R.id.at_a_glance_view)
    val weatherIconView = glanceView.findViewById<ImageView>(R.id.weather_icon)
    val weatherTemperatureView = glanceView.findViewById<TextView>(R.id.weather_temperature)

    val clock = dialog.manager.appContainer.clock

    // Register a listener
    val poweredByView = content.findViewById<View>(R.id.powered_by)
    poweredByView.setOnClickListener(PoweredByListener(glanceView))

    val tickerView = content.findViewById<TextView>(R.id.clock)
    tickerView.text = clock.getTimeText()
    tickerView.typeface = sheet.manager.textRenderer.fontSet.pick(false, false)
    content.findViewById<TextView>(R.id.date).text = clock.formatDateNow()

    // Themed context for the forecast icons.
    val theme = WeatherManager.getThemeStyle(glanceView.context)
    // Forecast drawables are loaded through this wrapper so that they use the style chosen by
    // WeatherManager.getThemeStyle instead of the glance view's own theme.
    val themeContext = ContextThemeWrapper(glanceView.context, theme)

    // Set up icon cycler.
    val forecasts = dialog.manager.getForecastPreviews()

    // Both views start invisible, which is the state the cycler leaves them in between entries, so
    // its first fade-in after 800 ms starts from hidden.
    weatherIconView.visibility = View.INVISIBLE
    weatherTemperatureView.visibility = View.INVISIBLE

    val cycler = ForecastIconCycler(
        forecasts, weatherIconView, weatherTemperatureView, themeContext, glanceView)
    // cycle() never returns, so this coroutine ends only when the sheet's scope is cancelled.
    sheet.launch { cycler.cycle() }

    if (weatherEnabled) {

      // findViewById returns the view itself when its id matches, so this is the location row.
      locationButton.findViewById<View>(R.id.location_button).run {
        val icon = findViewById<ImageView>(R.id.icon_image_view)
        icon.setImageDrawable(
            ContextCompat.getDrawable(context, R.drawable.ic_location_on_24dp))

        val header = findViewById<TextView>(R.id.header_text_view)
        header.text = context.getText(R.string.pref_weather_location)

        // This local content shadows the method's parameter and refers to the row's own text view.
        val content = findViewById<TextView>(R.id.content_text_view)
        content.text = dialog.manager.getLocationName()

        setOnClickListener(LocationButtonListener(this@WeatherContentBinder))
      }

      useMetricButton.findViewById<View>(R.id.use_metric_button).run {
        val icon = findViewById<ImageView>(R.id.icon_image_view)
        icon.setImageDrawable(
            ContextCompat.getDrawable(context, R.drawable.ic_straighten_24dp))

        val header = findViewById<TextView>(R.id.header_text_view)
        header.text = context.getText(R.string.pref_weather_units)

        val content = findViewById<TextView>(R.id.content_text_view)
        val unit = if (dialog.manager.usesMetricUnits()) R.string.weather_unit_metric
        else R.string.weather_unit_imperial
        content.text = context.getText(unit)

        setOnClickListener(WeatherSettingsClickListener(this@WeatherContentBinder, sheet))
      }

    } else {
      locationButton.visibility = View.GONE
      useMetricButton.visibility = View.GONE
    }
  }

  /**
   * Opens the manager's location chooser on any click on the row it is attached to.
   */
  class WeatherSettingsClickListener(val binder: WeatherContentBinder, val sheet: SimpleDialogSheet) :
      View.OnClickListener {
    override fun onClick(p0: View) {
      binder.dialog.manager.showLocationChooser()
    }
  }
}

/** The root's clock under the name the weather dialog reads it by. */
private val dralalio.launcher.core.LauncherScreen.clock: app.purchase.ClockWidget
  get() = clockWidget
