package common

import dralalio.launcher.core.LauncherRoot

/**
 * The app drawer: the list of all apps (the home screen controller's AllAppsScreen). It is
 * reloaded once the first start has filled the App table, and brought up to date whenever home
 * comes back to the front. The callback, set while home is shown, is told after each reload.
 */
class DrawerController(private val launcher: LauncherRoot) {

    private var callback: (() -> Unit)? = null

    /** Home clears the callback while it is paused. */
    fun setCallback(callback: (() -> Unit)?) {
        this.callback = callback
    }

    /** The installed apps changed: the drawer's list is loaded again. */
    fun reloadApps() {
        launcher.homeScreen.swipeHandler.launchUpdate()
        callback?.invoke()
    }

    /** Home is in front again: the drawer's list is refreshed. */
    fun refresh() {
        launcher.homeScreen.swipeHandler.refreshAndNotify()
    }
}
