/*
 * Serializable record tying an app's package and class names to an icon resource name and two IPPN
 * strings.
 */
package dralalio.launcher.backend.model.common

import kotlinx.serialization.Serializable

@Serializable
data class CustomIconInfo(
    val appPackageName: String,
    val appClassName: String,
    val iconIPPN: String,
    val iconResourceName: String,
    val launcherIPPN: String,
)
