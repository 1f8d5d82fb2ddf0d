/*
 * Callback that receives a SettingsScreen child entry through onSelected.
 */
package dralalio.launcher.settings

import app.purchase.SettingsScreen

interface SelectionListener {
    fun onSelected(entry: SettingsScreen.ChildEntry)
}
