package app.purchase

import android.app.Activity
import android.content.Intent

/**
 * The end of a plug-in edit started in HomeActivity (Tasker/Locale EDIT_SETTING): posted through
 * HomeScreenController.observers, it takes over the activity, which finishes right after
 * [attach]. [attach] sets the activity's result and then starts [next] when there is one.
 */
abstract class PluginActivity(private val next: Intent?) {

    abstract fun setActivityResult(activity: Activity)

    fun attach(activity: Activity) {
        setActivityResult(activity)
        next?.let { activity.startActivity(it) }
    }
}
