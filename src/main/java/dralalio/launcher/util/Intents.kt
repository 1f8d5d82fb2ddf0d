package dralalio.launcher.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

/**
 * Intents of the system screens the launcher opens.
 */
object Intents {
    /** The system settings page of the app [packageName] (its "App info" screen). */
    fun appInfoIntent(context: Context, packageName: String): Intent =
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))
}
