/*
 * Keeps an Android context and passes LauncherUtil.createLazy a block that builds a Play review
 * manager from it; the host, preferences and remote config arguments are not stored.
 */
package app.purchase

import android.content.Context
import android.content.SharedPreferences
import com.google.android.play.core.review.ReviewManagerFactory
import dralalio.launcher.savesystem.RemoteConfigManager
import dralalio.launcher.util.LauncherUtil

class AppContextHolder(activityResultHost: ActivityResultHost, private val context: Context, preferences: SharedPreferences, remoteConfigManager: RemoteConfigManager) {
    private val lazyContext = LauncherUtil.createLazy { ReviewManagerFactory.create(context) }

    fun setCallback(callback: NoArgFunction<Unit?>? = null) {

    }

    companion object
}
