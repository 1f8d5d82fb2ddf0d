/*
 * Derives display strings for one notification item from its extras: app label, title, body text
 * and an optional relative timestamp. The app name is resolved first because a title equal to it
 * is dropped. The body is then chosen by template, and any case that no branch handles leaves the
 * text empty.
 */
package dralalio.launcher.notification

import android.app.Notification
import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.text.TextUtils
import dralalio.launcher.util.SdkVersionFlags

class NotificationContent(item: NotificationItem) {
    val appName: CharSequence?
    val title: CharSequence?
    val text: CharSequence?
    val timestamp: RelativeTime?

    init {
        val extras = item.getExtras()
        val context = item.getContext()
        val whenTime = item.getWhenTime()

        appName = resolveAppName(extras, context)
        // The app name must already be set here, since title resolution compares against it.
        val (titleText, contentText) = resolveTitleAndText(item, appName)

        title = titleText
        text = contentText

        // getBoolean yields false when the key is absent, and a zero when-time means no time is
        // used, so either case leaves the timestamp null.
        timestamp = if (extras.getBoolean(Notification.EXTRA_SHOW_WHEN) && whenTime != 0L) {
            RelativeTime(item.getContext(), whenTime)
        } else null
    }

    private fun resolveTitleAndText(item: NotificationItem, appName: CharSequence?): Pair<CharSequence?, CharSequence> {
        val extras = item.getExtras()
        val template = item.getTemplate()
        val isMessagingStyle = item.isMessagingStyle()
        var title = extras.getCharSequence(Notification.EXTRA_TITLE)
        // TextUtils.equals treats two nulls as equal, so with no app label and no title the title
        // simply stays null.
        if (TextUtils.equals(title, appName)) title = null

        val text = StringBuilder()
        // Below API 24 a messaging template falls through to the later branches instead.
        if (SdkVersionFlags.isAtLeastApi24 && template == Notification.MessagingStyle::class.java.name) {
            extras.getParcelableArray(Notification.EXTRA_MESSAGES)?.let {
                val messages = ChatMessage.fromBundles(it)
                if (messages.isNotEmpty()) {
                    // Only the newest message is shown.
                    val message = messages.last()
                    val sender = message.sender?.name

                    val conversationTitle = extras.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE)
                    // A non-empty conversation title marks a group chat; for example conversation
                    // title Team, sender Ann and text hi give Team and "Ann: hi" on two lines,
                    // with a null title.
                    val groupConversation = !conversationTitle.isNullOrEmpty()

                    // the title is only kept outside group conversations and when it differs from the sender
                    title = if (!groupConversation && !TextUtils.equals(sender, title)) title else null
                    if (groupConversation) text.append(conversationTitle).append('\n')
                    if (!sender.isNullOrEmpty()) text.append(sender).append(": ")

                    text.append(message.text)
                }
            }
        } else if (template == Notification.InboxStyle::class.java.name) {
            // The main text gets a trailing newline, so text "2 new" and last line "Bob: ok" end
            // up on two lines.
            appendText(extras, text)

            if (isMessagingStyle) {
                extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)?.let {
                    it.lastOrNull()?.let { text.append(it) }
                }
            }
        } else if (isMessagingStyle) {
            appendText(extras, text)
        }

        return title to text.toString()
    }

    private fun appendText(extras: Bundle, text: StringBuilder) {
        extras.getCharSequence(Notification.EXTRA_TEXT)?.let { value ->
            if (value.isNotEmpty()) text.append(value).append('\n')
        }
    }

    /**
     * Returns null when the chosen key holds no ApplicationInfo; otherwise it returns the package
     * manager's label for it.
     */
    private fun resolveAppName(extras: Bundle, context: Context): String? {
        val applicationInfo = extras.getParcelable<ApplicationInfo>(
            if (extras.containsKey("android.appInfo")) "android.appInfo" else "android.rebuild.applicationInfo"
        )

        return applicationInfo?.run { context.packageManager.getApplicationLabel(this).toString() }
    }

}
