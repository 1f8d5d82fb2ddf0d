/*
 * Dialog entry that opens the settings page, backed by a RootScreen it creates from the given
 * LauncherRoot rather than sharing the ViewModel's.
 */
package dralalio.launcher.settings

import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.dialog.DialogController
import dralalio.launcher.dialog.DialogHost
import dralalio.launcher.dialog.SelectionItem
import app.purchase.RootScreen

class SettingsFactory(launcherRoot: LauncherRoot) : SelectionItem() {
    val repository = RootScreen(launcherRoot)

    /**
     * Each bind returns a new SettingsPage for the host, with this item as its source.
     */
    override fun bind(host: DialogHost): DialogController<out SelectionItem> {
        return SettingsPage(host, this)
    }
}
