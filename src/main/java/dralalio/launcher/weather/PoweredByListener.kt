/*
 * Opens the weather data provider's attribution page in a custom tab, using the group's context.
 */
package dralalio.launcher.weather

import android.view.View
import android.view.ViewGroup
import dralalio.launcher.util.CustomTabsLauncher

internal class PoweredByListener(
    private val group: ViewGroup
) : View.OnClickListener {

  override fun onClick(v: View) {
    CustomTabsLauncher.openCustomTab(group.context, "https://darksky.net/poweredby/")
  }
}
