/*
 * Clicking the location row registers the weather manager's activity callback through the binder's
 * dialog.
 */
package dralalio.launcher.weather

import android.view.View

internal class LocationButtonListener(
    private val binder: WeatherContentBinder
) : View.OnClickListener {

  override fun onClick(v: View) {
    val dialog = binder.dialog
    dialog.manager.registerActivityCallback()
  }
}
