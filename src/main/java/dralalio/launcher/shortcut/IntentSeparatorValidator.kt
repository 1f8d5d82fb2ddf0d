/*
 * Turns an intent into its URI string and throws EntityException when that string contains a
 * newline, otherwise returning it.
 */
package dralalio.launcher.shortcut

import android.content.Intent
import dralalio.launcher.util.EntityException

internal object IntentSeparatorValidator : (Intent) -> CharSequence {

    override fun invoke(intent: Intent): CharSequence {
        val s = intent.toUri(0)

        if (s.contains("\n")) {
            throw EntityException("intent contains separator")
        }

        return s
    }
}
