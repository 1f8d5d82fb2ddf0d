package app.purchase

import android.content.ComponentName
import android.content.pm.LauncherActivityInfo
import dralalio.launcher.core.LauncherScreen

/**
 * The activity (component) of an installed app or of a stored App row, for telling whether a stored
 * app still has its activity. Compared within one package and user, so the component is enough.
 */
data class LauncherActivityWrapper(val component: ComponentName) {
    constructor(info: LauncherActivityInfo) : this(info.componentName)

    constructor(launcher: LauncherScreen, app: AppShortcut) : this(ComponentName(app.appPackageName, app.appClassName))
}

/**
 * An installed activity with the key its App row is stored under: package, class and the serial
 * number of its user.
 */
class ActivityWrapper(profiles: UserProfiles, info: LauncherActivityInfo) {
    val packageName: String = info.componentName.packageName
    val className: String = info.componentName.className

    /** The user's serial number. */
    val componentHash: Long = profiles.serialNumberFor(info.user)
}
