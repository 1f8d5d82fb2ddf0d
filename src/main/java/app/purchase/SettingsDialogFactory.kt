package app.purchase

import dralalio.launcher.dialog.DelegatingAction
import dralalio.launcher.dialog.DialogController
import dralalio.launcher.dialog.DialogHost
import dralalio.launcher.dialog.SelectionItem
import dralalio.launcher.settings.SettingsFactory
import dralalio.launcher.settings.SettingsPage

/**
 * Builds the settings sheet (a SettingsPage over a new SettingsFactory) from the host, as
 * LeftAlphabetDialogFactory builds the alphabet dialog.
 */
object SettingsDialogFactory:
    (DelegatingAction, DialogHost) -> DialogController<out SelectionItem> {

    override fun invoke(
        action: DelegatingAction,
        host: DialogHost
    ): DialogController<out SelectionItem> {
        return SettingsPage(host, SettingsFactory(host.manager))
    }
}
