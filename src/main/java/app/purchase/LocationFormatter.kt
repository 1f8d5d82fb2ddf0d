package app.purchase

import dralalio.launcher.core.LauncherRoot
import java.util.Locale

/**
 * Names where an item was opened, for the "location" of the open_item event: the list screen
 * shown at the time ("home", "all", "search", ...).
 */
object LocationFormatter {
    fun format(root: LauncherRoot, state: StatefulItem?): String =
        root.homeScreen.getCurrentMode().name.lowercase(Locale.ROOT)
}
