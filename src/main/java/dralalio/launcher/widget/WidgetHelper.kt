package dralalio.launcher.widget

import dralalio.launcher.core.LauncherRoot

internal object WidgetHelper {

    /**
     * True when the favorites slot on home holds a widget.
     */
    fun isWidgetPlaced(launcher: LauncherRoot): Boolean {
        return launcher.actionMenu.homeWidget.current is LauncherWidgetItem
    }
}
