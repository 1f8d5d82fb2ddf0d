package app.purchase

import android.app.Activity
import android.content.Intent

/**
 * The answer a plugin host (Locale/Tasker "edit setting") waits for. Once the home screen posts
 * it, it is attached to the home activity: the subclass sets the activity's result, and the
 * activity then finishes so the host gets it.
 */
abstract class PluginActivity(val intent: Intent?) {

    /** Sets [activity]'s result for the plugin host. */
    abstract fun setActivityResult(activity: Activity)

    fun attach(activity: Activity) {
        setActivityResult(activity)
    }
}
