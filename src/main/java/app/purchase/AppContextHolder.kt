package app.purchase

import android.content.Context
import android.content.SharedPreferences
import dralalio.launcher.savesystem.RemoteConfigManager
import dralalio.launcher.util.LauncherUtil

class AppContextHolder(activityResultHost: ActivityResultHost, private val context: Context, preferences: SharedPreferences, remoteConfigManager: RemoteConfigManager) {
    private val lazyContext = LauncherUtil.createLazy { ClientFactory.create(context) }

    fun setCallback(callback: NoArgFunction<Unit?>? = null) {

    }

    companion object
}
