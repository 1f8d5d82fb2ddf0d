/*
 * Extends LauncherScreen with the launcher's managers, created in declaration order so later ones
 * receive earlier ones: appLoader feeds appManager and shortcuts, and appManager feeds sesame,
 * which feeds shortcuts.
 */
package dralalio.launcher.core

import app.purchase.AppManager
import app.purchase.LayoutHost
import app.purchase.CalendarManager
import dralalio.launcher.widget.WidgetManager

import dralalio.launcher.shortcut.ShortcutManager
import dralalio.launcher.sesame.SesameIntegrator
import dralalio.launcher.weather.WeatherManager

open class LauncherContext2(launcher: LauncherRoot.LauncherDependencies) : LauncherScreen(launcher) {
    val taskRunner = CalendarManager(this)
    val weather = WeatherManager(this)
    val widgets = WidgetManager(rootScreen)

    val appLoader = LayoutHost(this)
    val appManager = AppManager(this, appLoader)
    val sesame = SesameIntegrator(this, appManager)
    val shortcuts = ShortcutManager(this, appLoader, sesame)
}
