package dralalio.launcher.core

import android.util.Log

/**
 * Notes the launcher's state in the log before a change that rebuilds much of it (the icon
 * shape), so that a crash report that follows can be read against it.
 */
object CrashHandler {

    fun captureState(launcher: LauncherContext2) {
        val prefs = launcher.preferences
        Log.i(
            "CrashHandler",
            "version=" + prefs.getInt("dralalio.launcher.key.VERSION_NAME", 0) +
                " bootState=" + BootManager.readBootState(prefs) +
                " iconShape=" + prefs.getString("dralalio.launcher.key.ADAPTIVE_ICON_SHAPE_PATH", null)
        )
    }
}
