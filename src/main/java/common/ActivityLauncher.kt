package common

import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.purchase.ActivityStarter

/**
 * Starts the activities of a stored shortcut, with the launch options of the view it was opened
 * from.
 */
object ActivityLauncher {
    fun startActivity(context: Context, intent: Intent, options: Bundle?) {
        ActivityStarter.startActivity(context, intent, options)
    }

    /** Starts the intents as one back stack; the last is the one shown. */
    fun startActivities(context: Context, intents: Array<Intent>, options: Bundle?) {
        context.startActivities(intents, options)
    }
}
