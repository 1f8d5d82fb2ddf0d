package dralalio.launcher.text

import android.content.Context
import android.content.pm.LauncherApps
import android.os.Process

/**
 * Collects the app list for the font dialog: the launchable apps of the personal profile, whose
 * titles the dialog types out as samples of the font.
 */
internal object FontAppListLoader {

    class SampleApp(val titleText: String)

    /** Reads the launcher activities; call it off the main thread. */
    fun loadApps(context: Context): List<SampleApp> {
        val launcherApps = context.getSystemService(LauncherApps::class.java)
        return launcherApps.getActivityList(null, Process.myUserHandle())
            .map { SampleApp(it.label.toString()) }
    }
}
