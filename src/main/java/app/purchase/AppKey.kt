package app.purchase

import android.content.pm.LauncherActivityInfo
import dralalio.launcher.core.LauncherContext

/**
 * Identifies an app activity across the installed list and the App table: package, class and the
 * serial number of its user. Equal keys name the same activity.
 */
data class AppKey(val packageName: String, val userSerial: Long, val className: String) {
    constructor(launcher: LauncherContext, info: LauncherActivityInfo) : this(
        info.componentName.packageName,
        launcher.userProfiles.serialNumberFor(info.user),
        info.componentName.className
    )

    /** From a stored App row, in the AppShortcut fields its columns are read into. */
    constructor(launcher: LauncherContext, entry: AppShortcut) : this(entry.appPackageName, entry.userSerial, entry.appClassName)

    /** The package and user, as LayoutHost.handleAction takes them. */
    val timestampedName: TimestampedName
        get() = TimestampedName(packageName, userSerial)
}
