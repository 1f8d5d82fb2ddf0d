/*
 * Base for sources that supply AppInfo lists from a LauncherRoot and HomeScreen and turn each
 * entry into an AlignedItem or null.
 */
package app.purchase

import dralalio.launcher.core.LauncherRoot

abstract class ListProvider(
    @get:JvmName("launcherRoot") protected val launcher: LauncherRoot,
    private val source: HomeScreen,
) {
    abstract fun getItems(): List<AppInfo>

    protected fun getLauncher() = launcher

    protected fun getSource() = source

    open fun onItemsLoaded(items: List<AppInfo>) {

    }

    abstract fun createItem(item: AppInfo): AlignedItem?
}
