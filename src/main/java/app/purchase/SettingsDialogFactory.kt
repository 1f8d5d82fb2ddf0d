package app.purchase

import dralalio.launcher.dialog.DelegatingAction
import dralalio.launcher.dialog.DialogController
import dralalio.launcher.dialog.DialogHost
import dralalio.launcher.dialog.SelectionItem

/**
 * Builds an AlphabetOnboardingDialog from the host and action, like LeftAlphabetDialogFactory.
 */
object SettingsDialogFactory:
    (DelegatingAction, DialogHost) -> DialogController<out SelectionItem> {

    override fun invoke(
        action: DelegatingAction,
        host: DialogHost
    ): DialogController<out SelectionItem> {
        return AlphabetOnboardingDialog(host, action)
    }
}
