/*
 * Wraps one notification action that accepts inline text, together with its remote input, pending
 * intent and suggested reply choices, and sends a typed reply back to the posting app. sendReply
 * packs the text into an intent under the remote input's result key and fires the pending intent.
 */
package dralalio.launcher.notification

import android.app.Notification
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.Intent
import android.os.Bundle
import dralalio.launcher.core.LauncherRoot
import app.purchase.ErrorHandler2

class ReplyAction(val source: NotificationItem, replyTarget: NotificationAction, action: Notification.Action, pendingIntent: PendingIntent, remoteInput: RemoteInput, choices: List<CharSequence>) {
    val action: Notification.Action
    private val pendingIntent: PendingIntent

    val replyTarget: NotificationAction
    private val remoteInput: RemoteInput

    val choices: List<CharSequence>
    /**
     * The result bundle is attached for all of the action's remote inputs, but only this input's
     * key is filled. If the pending intent has been cancelled, an error is shown, and the event is
     * logged in either case.
     */
    fun sendReply(launcher: LauncherRoot, replyText: CharSequence) {
        val intent = Intent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val results = Bundle()
        results.putString(remoteInput.resultKey, replyText.toString())
        RemoteInput.addResultsToIntent(action.remoteInputs, intent, results)
        try {
            pendingIntent.send(launcher.context, 0, intent)
        } catch (e: PendingIntent.CanceledException) {
            ErrorHandler2.showUnknownError(launcher.context)
        }
        launcher.eventLogger.logEvent("quick_reply_sent")
    }

    init {
        this.pendingIntent = pendingIntent
        this.action = action
        this.remoteInput = remoteInput
        this.choices = choices
        this.replyTarget = replyTarget
    }
}
