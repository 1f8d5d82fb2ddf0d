package dralalio.launcher.contextual.tasker

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.PluginIntents
import app.purchase.ContextualProfilesManager
import dralalio.launcher.core.LauncherApplication
import kotlinx.coroutines.launch

/**
 * The Tasker/Locale plug-in's fire action (FIRE_SETTING with the bundle the edit returned): hands the
 * bundle to the profiles manager, which switches the profile on or off.
 */
class FireReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (!PluginIntents.isValid(intent)) return
        val params = ContextualProfilesManager.TaskerEditIntent.fromIntent(intent) ?: return
        val root = LauncherApplication.obtainRootScreen(context) ?: return
        val pending = goAsync()
        root.launch {
            try {
                root.tasks.fireProfile(params)
            } finally {
                pending.finish()
            }
        }
    }
}
