package app.purchase

import android.content.ComponentName

/** The launcher's own home activity (the manifest's HOME/LAUNCHER activity), as its app row is stored. */
object LauncherTarget {
    fun component(): ComponentName = ComponentName("dralalio.launcher", "dralalio.launcher.ui.HomeActivity")
}
