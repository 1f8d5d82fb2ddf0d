package app.purchase

import android.net.Uri

/**
 * The content provider contract of other (AOSP-family) launchers that RecentItemsLoader reads at
 * first start: their favorites (home screen and dock items) and workspace screens tables.
 */
object LauncherContract {
    /** The read-settings permissions that guard such a launcher's provider. */
    @JvmField
    val LAUNCHER_PERMISSION = arrayOf(
        "com.android.launcher.permission.READ_SETTINGS",
        "com.android.launcher2.permission.READ_SETTINGS",
        "com.android.launcher3.permission.READ_SETTINGS",
        "com.google.android.launcher.permission.READ_SETTINGS",
    )

    object FavoritesUris {
        @JvmStatic
        fun buildUri(authority: String): Uri = Uri.parse("content://$authority/favorites")
    }

    object WorkspaceUris {
        @JvmStatic
        fun buildUri(authority: String): Uri = Uri.parse("content://$authority/workspaceScreens")
    }
}
