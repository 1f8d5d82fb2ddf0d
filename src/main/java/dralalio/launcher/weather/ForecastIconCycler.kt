/*
 * Rotates a list of forecasts through one icon view and one text view without end. Each entry
 * fades in, stays for 1600 ms, then fades out for 800 ms before the next entry appears. With the
 * first 800 ms pause, three forecasts repeat every 7.2 s.
 */
package dralalio.launcher.weather

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.transition.Fade
import androidx.transition.TransitionManager
import dralalio.launcher.weather.WeatherProvider.WeatherForecast
import kotlinx.coroutines.delay

internal class ForecastIconCycler(
    private val forecasts: List<WeatherForecast>,
    private val iconView: ImageView,
    private val textView: TextView,
    private val context: Context,
    private val group: ViewGroup
) {

  suspend fun cycle() {
    delay(800L)
    var iconIndex = 0
    while (true) {
      // The list must not be empty, because a size of zero makes the modulo throw
      // ArithmeticException. Index 3 of a three-item list wraps to 0.
      val forecast = forecasts[iconIndex % forecasts.size]
      // Animate the views becoming visible.
      TransitionManager.beginDelayedTransition(group, Fade(Fade.IN))

      iconView.visibility = View.VISIBLE
      textView.visibility = View.VISIBLE

      iconView.setImageDrawable(forecast.getDrawable(context))
      textView.text = forecast.getText()

      delay(1600L)

      // Animate the views becoming hidden.
      TransitionManager.beginDelayedTransition(group, Fade(Fade.OUT))

      iconView.visibility = View.INVISIBLE
      textView.visibility = View.INVISIBLE

      iconIndex += 1

      // The loop never exits by itself and stops only when its coroutine is cancelled during one
      // of these delays.
      delay(800L)
    }
  }
}
