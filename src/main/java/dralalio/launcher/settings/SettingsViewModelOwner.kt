/*
 * Gives a dialog host access to the settings ViewModel.
 */
package dralalio.launcher.settings

import dralalio.launcher.dialog.DialogHost

interface SettingsViewModelOwner : DialogHost {
    val viewModel: SettingsViewModel
}
