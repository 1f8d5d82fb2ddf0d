package app

import app.purchase.AppEntry
import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.ui.HomeActivity

/**
 * Decides what the home activity shows when it starts, on back, and when the HOME or launcher
 * intent arrives again while it is open.
 */
class HomePresenter(private val activity: HomeActivity, private val launcher: LauncherRoot) {

    /** Shows the home list once the activity's views are bound. */
    fun startUp() {
        launcher.homeScreen.showFabNow()
    }

    /** The screen in front when home stopped; null while home is started. */
    private var screenWhenStopped: AppEntry? = null

    /**
     * Back leaves any other list screen for the home list; on the home list it scrolls to the top.
     * A back while home is stopped comes from the settings (requestRefresh): a screen they pushed
     * since home stopped stays.
     */
    fun handleBack() {
        if (screenWhenStopped != null && launcher.homeScreen.key != screenWhenStopped) return
        if (!launcher.homeScreen.showFab()) {
            launcher.eventDispatcher.scrollToTop()
        }
    }

    /**
     * HOME returns to the home list; pressed again while home is already in front, it also
     * scrolls to the top.
     */
    fun onHome(activity: HomeActivity, pressedAgain: Boolean) {
        launcher.homeScreen.showFab()
        if (pressedAgain) {
            launcher.eventDispatcher.scrollToTop()
        }
    }

    /** The launcher entry (the app's own icon) opens the home list. */
    fun onLauncher() {
        launcher.homeScreen.showFab()
    }

    fun startPresenter() {
        screenWhenStopped = null
        launcher.homeScreen.onStart()
    }

    /** Nothing is started in startPresenter that must be stopped; the screen in front is noted for handleBack. */
    fun stopPresenter() {
        screenWhenStopped = launcher.homeScreen.key
    }

    /** The presenter registers with nothing, so nothing is released. */
    fun release() {
    }
}
