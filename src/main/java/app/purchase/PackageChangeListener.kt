package app.purchase

import iteminfo.AppInfo

/**
 * Told when items of the launcher's model were added, removed or changed.
 */
interface PackageChangeListener {
    fun onItemsChanged(added: List<AppInfo>, removed: List<AppInfo>, changed: List<AppInfo>)
}
