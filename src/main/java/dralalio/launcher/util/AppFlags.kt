package dralalio.launcher.util

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri

/**
 * Checks on an app's ApplicationInfo that give bits of the App row's flags.
 */
object AppFlags {
    /**
     * A system app that was updated (ApplicationInfo.FLAG_UPDATED_SYSTEM_APP); stored as bit 0x80,
     * the same bit the framework uses.
     */
    fun isSystemApp(info: ApplicationInfo): Boolean =
        info.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP == ApplicationInfo.FLAG_UPDATED_SYSTEM_APP

    /** The same bit 0x80 under the name AppEntityInitializer uses; the two must agree. */
    fun useCustomIcons(info: ApplicationInfo): Boolean = isSystemApp(info)

    /** Opens the app's page in the app store. */
    fun buildIntent(context: Context, packageName: String): Intent =
        Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
}
