/*
 * Passes an intent and its launch options straight to the given context's startActivity.
 */
package app.purchase

import android.content.Context
import android.content.Intent
import android.os.Bundle

/** Starts activities with optional launch options. */
object ActivityStarter {
    @JvmStatic
    fun startActivity(context: Context, intent: Intent, options: Bundle?) {
        // A null options bundle starts the activity with its default launch behaviour.
        context.startActivity(intent, options)
    }
}
