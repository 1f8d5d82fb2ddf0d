/*
 * Checks a package is installed and enabled.
 */
package dralalio.launcher.util

import android.content.pm.PackageManager

/** Whether [packageName] is installed and enabled. */
fun PackageManager.isPackageAvailable(packageName: String): Boolean {
    return try {
        getApplicationInfo(packageName, 0).enabled
    } catch (e: PackageManager.NameNotFoundException) {
        // An uninstalled package gives false rather than an exception.
        false
    }
}
