package app

import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.ui.HomeActivity

/**
 * Carries home events that change the activity itself, such as its title.
 */
class LifecycleHelper(private val launcher: LauncherRoot, private val activity: HomeActivity) {

    /** The activity's title, read by accessibility services and the recents screen. */
    fun setTitle(title: CharSequence) {
        activity.title = title
    }
}
