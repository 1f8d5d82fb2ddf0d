/*
 * Opens the system chooser to share a plain-text message with a subject.
 */
package dralalio.launcher.util

import android.content.Context
import android.content.Intent

/** Shares plain text through the system share sheet. */
object ShareHelper {
    fun share(context: Context, text: CharSequence, subject: CharSequence, title: CharSequence) {
        val intent = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, text)
            .putExtra(Intent.EXTRA_SUBJECT, subject)
        // The chooser gets NEW_TASK so a context that is not an activity can start it.
        val chooser = Intent.createChooser(intent, title)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(chooser)
    }
}
