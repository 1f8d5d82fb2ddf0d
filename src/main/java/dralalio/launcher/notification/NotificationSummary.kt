/*
 * Turns one NotificationItem into display fields: title, body text, small and large icons, a big
 * picture, a background tint, and an ordered action list with an optional reply action. All of
 * this is done in the constructor. Actions are built first, then the reply action is searched
 * among them and moved to the front. Messaging-style content, when present, wins over the template
 * text built by appendBody. Text is assembled in SpannableStringBuilders, with bold sender names
 * and half-size blank lines between entries. unreadCount, accentTint and expanded are never
 * assigned inside this class.
 */
package dralalio.launcher.notification

import android.app.Notification
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.ImageSpan
import android.text.style.MetricAffectingSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.text.style.TextAppearanceSpan
import androidx.core.app.Person
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import dralalio.launcher.R
import dralalio.launcher.util.LauncherUtil.lazyNone
import dralalio.launcher.util.SdkVersionFlags.isAtLeastApi23
import dralalio.launcher.util.SdkVersionFlags.isAtLeastApi24
import dralalio.launcher.util.SdkVersionFlags.isAtLeastApi28
import dralalio.launcher.util.SdkVersionFlags.isAtLeastApi29
import app.purchase.ColorHelper.withAlphaFactor
import app.purchase.FeatureFlags.richNotificationsEnabled
import java.util.concurrent.atomic.AtomicBoolean

class NotificationSummary(item: NotificationItem) {

    /**
     * Created lazily, so the AtomicBoolean exists only once something reads it, and it starts as
     * false.
     */
    val shownFlag: AtomicBoolean by lazy { AtomicBoolean(false) }

    /**
     * Non-null only when some action has a native action with a free-form RemoteInput and a
     * non-null actionIntent; see findReplyAction.
     */
    val replyAction: ReplyAction?

    val items: MutableList<NotificationAction>

    val title: CharSequence?

    val text: CharSequence?

    var smallIcon: Drawable?

    val largeIcon: Drawable?

    val picture: Drawable?

    var backgroundTint: ColorStateList
        /**
         * Assigned only in init, from the notification color.
         */
        private set

    var unreadCount: Int = 0

    var accentTint: ColorStateList? = null

    /**
     * Stays null until a caller assigns it.
     */
    var expanded: Boolean? = null

    init {
        val extras = item.getExtras()
        val template = item.getTemplate()
        // Starts as the big-title extra and is replaced below by the resolved title.
        var title = extras.getCharSequence("android.title.big")
        val context = item.getContext()
        val notification = item.getNotification()
        val style = item.getStyle()
        val color = item.getColor()

        // The actions must exist before the reply search, because that search walks this same list
        // and returns the element to promote.
        val items = buildActions(item)
        val replyAction = findReplyAction(item, items)
        this.replyAction = replyAction

        if (replyAction != null) {
            val replyFirst = replyAction.replyTarget

            // This is an identity check: if the reply target already leads the list, nothing
            // moves. Otherwise it is removed and reinserted at index 0, so [A, R, B] becomes [R,
            // A, B].
            if (items.isNotEmpty() && items.first() !== replyFirst) {
                items.remove(replyFirst)
                items.add(0, replyFirst)
            }
        }

        this.items = items

        // Built only on API 24+ and only for the MessagingStyle template; otherwise it is null and
        // the text falls back to buildText.
        val messagingContent = if (isAtLeastApi24 &&
                template == "android.app.Notification\$MessagingStyle") buildMessagingContent(item) else null

        // Priority order: a non-empty messaging title, then the big title, then style.title. A big
        // title equal to style.appName resolves to null rather than to style.title, so the app
        // name is not repeated.
        title = if (!messagingContent?.title.isNullOrEmpty()) messagingContent!!.title
                else if (!title.isNullOrEmpty()) { if (TextUtils.equals(style.appName, title)) null else title }
                else style.title
        val subText = extras.getCharSequence("android.subText")

        // For example, title "Alice" with subText "Work" gives the concatenation_dot string
        // holding both; an empty title gives just "Work".
        if (!subText.isNullOrEmpty()) {
            title = if (title.isNullOrEmpty()) subText
                else context.getString(R.string.concatenation_dot, title, subText)
        }

        this.title = title
        this.text = messagingContent?.text ?: buildText(item)
        // Icon objects are loaded only from API 23, so older releases get no small icon.
        smallIcon = if (isAtLeastApi23) notification.smallIcon?.loadDrawable(context) else null

        // A messaging avatar wins; otherwise the notification's large icon is used on API 23+.
        largeIcon = messagingContent?.icon
            ?: if (isAtLeastApi23) notification.getLargeIcon()?.loadDrawable(context) else null

        // Only the BigPictureStyle template loads a picture; every other template leaves it null.
        picture = if (template == "android.app.Notification\$BigPictureStyle") loadBigPicture(extras, context) else null
        // The notification color scaled by alpha factor 0.92, wrapped as a single-state
        // ColorStateList.
        backgroundTint = ColorStateList.valueOf(withAlphaFactor(color, 0.92F))
    }

    /**
     * Returns null when the android.messages extra is missing. Messages are grouped by consecutive
     * sender. A single group in a non-conversation notification shows only its message lines,
     * titled by the group's person or the self person. Otherwise, at most the last ten groups are
     * shown, each headed by its bold sender name.
     */
    private fun buildMessagingContent(item: NotificationItem): MessagingContent? {
        val extras = item.getExtras()
        val context = item.getContext()
        val conversation = item.isConversation()
        val color = item.getColor()
        val messages = extras.getParcelableArray("android.messages") ?: return null
        var conversationTitle = extras.getCharSequence("android.conversationTitle")
        var largeIcon: Drawable? = null
        // A plain StringBuilder keeps only characters, so image spans and bold names survive only
        // when rich notifications are enabled.
        val text = (if (richNotificationsEnabled) SpannableStringBuilder() else StringBuilder())

        // Read through .value, and only where a group has no person of its own.
        val self = lazyNone(SelfPersonProvider(extras))

        val groups = groupMessages(ChatMessage.fromBundles(messages))

        if (groups.size == 1 && !conversation) {
            val group = groups.single()

            if (isAtLeastApi28) {
                // Sized to the platform large-icon width and computed only on API 28+.
                largeIcon = group.getUnsavedChanges(context, context.resources.getDimensionPixelSize(android.R.dimen.notification_large_icon_width))
            }

            val content = (if (richNotificationsEnabled) SpannableStringBuilder() else StringBuilder())

            if (conversationTitle.isNullOrEmpty()) {
                val user = group.messages ?: self.value
                conversationTitle = user?.name
            }

            val lastIndex = group.editorSettings.lastIndex

            group.editorSettings.forEachIndexed { index, message ->
                content.append(message.text)

                if (richNotificationsEnabled) {
                    appendImageSpan(content as SpannableStringBuilder, message, context)
                }

                // A newline goes between messages but not after the last one, so the text has no
                // trailing break.
                if (index != lastIndex) {
                    content.append('\n')
                }
            }

            text.append(content)
        } else {
            val content = SpannableStringBuilder()
            val lastIndex = groups.lastIndex
            // Keeps at most the last 10 groups: with 14 groups, indices 4 through 13 are shown;
            // with 6 groups, all are shown.
            val windowStart = (groups.size - 10).coerceAtLeast(0)

            for (index in windowStart until groups.size) {
                val group = groups[index]
                val user = group.messages ?: self.value

                // A break follows only a group that wrote text and is not the last, so groups
                // whose messages are all empty add nothing.
                if (appendConversation(content, user, group, context) && index != lastIndex) {
                    appendLineBreak(content)
                }
            }

            if (conversation) {
                text.append(content)
            } else {
                // Only non-conversation notifications get an avatar here, taken from the first
                // group that has a person.
                if (isAtLeastApi28) {
                    // Get icon of first group with person.
                    largeIcon = groups.find { it.messages != null }?.getUnsavedChanges(context, context.resources.getDimensionPixelSize(android.R.dimen.notification_large_icon_width))
                }

                text.append(content)
            }
        }

        return MessagingContent(conversationTitle, text, largeIcon)
    }

    /**
     * Summary text is added only below API 24. When the builder already holds text, it is preceded
     * by a newline plus a half-size newline.
     */
    private fun appendSummary(extras: Bundle, builder: SpannableStringBuilder) {
        if (!isAtLeastApi24) {
            val summary = extras.getCharSequence("android.summaryText")
            if (!summary.isNullOrEmpty()) {
                if (builder.isNotEmpty()) {
                    builder.append("\n")
                        .append("\n", createSmallSpan(), 0)
                }
                builder.append(summary)
            }
        }
    }

    private fun appendBody(item: NotificationItem, builder: SpannableStringBuilder) {
        val extras = item.getExtras()
        val template = item.getTemplate()

        // Because the API 23 check sits inside the below-24 check, this applies on API 23 only. A
        // car unread conversation then replaces the template body. If that conversation yields
        // nothing, the template path runs instead.
        if (!isAtLeastApi24 && extras.containsKey("android.car.EXTENSIONS") &&
            isAtLeastApi23 && appendCarConversation(item, builder)) {

            return
        }

        when (template) {
            "android.app.Notification\$BigTextStyle" -> {
                val body = extras.getCharSequence("android.bigText")

                if (!TextUtils.isEmpty(body)) {
                    builder.append(body)
                }

                appendSummary(extras, builder)
            }

            "android.app.Notification\$InboxStyle" -> {
                val lines = extras.getCharSequenceArray("android.textLines")

                if (lines != null && lines.isNotEmpty()) {
                    // Empty lines are skipped. Each non-empty line is followed by a half-size
                    // spacing break unless it sits at the last index.
                    lines.forEachIndexed { index, line ->
                        if (!TextUtils.isEmpty(line)) {
                            builder.append(line)

                            if (index < lines.size - 1) {
                                builder.append("\n")
                                    .append("\n", createSmallSpan(), 0)
                            }
                        }
                    }
                }

                appendSummary(extras, builder)
            }

            "android.app.Notification\$BigPictureStyle" -> {
                // Prefers the big text and falls back to the normal text.
                val body = extras.getCharSequence("android.bigText")

                if (!TextUtils.isEmpty(body)) {
                    builder.append(body)
                } else {
                    val content = extras.getCharSequence("android.text")

                    if (!TextUtils.isEmpty(content)) {
                        builder.append(content)
                    }
                }

                appendSummary(extras, builder)
            }

            else -> {
                val content = extras.getCharSequence("android.text")

                if (!TextUtils.isEmpty(content)) {
                    builder.append(content)
                }
            }
        }
    }

    /**
     * Returns false, having appended nothing, when there is no unread conversation or when its
     * participants or messages are null or empty. Returns true after writing the names, the lines
     * and the summary.
     */
    private fun appendCarConversation(item: NotificationItem,
            builder: SpannableStringBuilder): Boolean {

        val conversation = Notification.CarExtender(item.getNotification()).unreadConversation
            ?: return false

        val participants = conversation.participants ?: return false
        val lines = conversation.messages ?: return false

        if (participants.isEmpty() || lines.isEmpty()) {
            return false
        }

        val nameBuilder = StringBuilder()

        // Non-empty names are joined with ", ", so [Ann, Bob] gives "Ann, Bob".
        participants.forEachIndexed { index, participant ->
            if (!participant.isNullOrEmpty()) {
                nameBuilder.append(participant)

                if (index < participants.size - 1) {
                    nameBuilder.append(", ")
                }
            }
        }

        if (nameBuilder.isNotEmpty()) {
            builder.append(nameBuilder, createBoldSpan(), 0)
                .append('\n')
        }

        lines.forEachIndexed { index, line ->
            if (!line.isNullOrEmpty()) {
                builder.append(line)

                if (index < lines.size - 1) {
                    builder.append('\n')
                        .append("\n", createSmallSpan(), 0)
                }
            }
        }

        appendSummary(item.getExtras(), builder)

        return true
    }

    /**
     * Strips TextAppearanceSpans carried in from the notification's own text. The bold and
     * relative-size spans added in this class are not TextAppearanceSpans, so they remain.
     */
    private fun buildText(item: NotificationItem): CharSequence {
        val builder = SpannableStringBuilder()

        appendBody(item, builder)
        removeAppearanceSpans(builder)

        return builder
    }

    /**
     * Wraps the android.picture bitmap in a rounded drawable using the corner_radius_large
     * dimension; returns null when the bitmap is absent.
     */
    private fun loadBigPicture(extras: Bundle, context: Context): Drawable? {
        if (extras.containsKey("android.picture")) {
            val bitmap = extras.getParcelable<Bitmap>("android.picture")

            if (bitmap != null) {
                val drawable = RoundedBitmapDrawableFactory.create(context.resources, bitmap)
                drawable.cornerRadius = context.resources.getDimension(R.dimen.corner_radius_large)

                return drawable
            }
        }

        return null
    }

    /**
     * Returns the first action whose native action has a free-form RemoteInput and an
     * actionIntent; actions lacking either are skipped. Channel smart replies take precedence over
     * the input's choices. The replies are capped at 3, so five replies become the first three.
     */
    private fun findReplyAction(item: NotificationItem,
            items: MutableList<NotificationAction>): ReplyAction? {

        if (items.isEmpty()) return null

        loop@ for (action in items) {
            val nativeAction = action.sourceAction ?: continue

            val remoteInput = nativeAction.remoteInputs?.let { inputs ->
                inputs.find { input ->
                    input.allowFreeFormInput
                }
            }

            if (remoteInput != null) {
                val pendingIntent = nativeAction.actionIntent ?: continue@loop

                val reply = item.getChannel().smartReplies.ifEmpty {
                    remoteInput.choices?.asList() ?: emptyList()
                }

                val confirmedReplies = if (reply.size > 3) {
                    reply.subList(0, 3)
                } else {
                    reply
                }

                return ReplyAction(item, action, nativeAction, pendingIntent, remoteInput,
                    confirmedReplies)
            }
        }

        return null
    }

    private fun buildActions(item: NotificationItem): MutableList<NotificationAction> {
        val notification = item.getNotification()
        val pendingActions = item.getChannel().smartActions
        val pluginActions = item.getOtherNotifications()
        val context = item.getContext()

        val items = ArrayList<NotificationAction>()

        if (!isAtLeastApi24 && notification.extras.containsKey("android.wearable.EXTENSIONS")) {
            val extras = Notification.WearableExtender(notification).actions

            if (extras != null && extras.isNotEmpty()) {
                val count = extras.size.coerceAtMost(3)

                for (index in 0 until count) {
                    // send can return null, and those actions are skipped, so fewer than 3 may be
                    // added.
                    val action = NotificationAction.send(extras[index])

                    if (action != null) {
                        items.add(action)
                    }
                }
            }
        }

        // notification.actions are used only when the wearable extension produced nothing.
        if (items.isEmpty()) {
            val actions = notification.actions

            if (actions != null && actions.isNotEmpty()) {
                val count = actions.size.coerceAtMost(3)

                for (index in 0 until count) {
                    val action = NotificationAction.send(actions[index])

                    if (action != null) {
                        items.add(action)
                    }
                }
            }
        }

        // Smart actions fill up to four in total, but never more than two. For example, 3 regular
        // actions leave min(1, 2) = 1 slot, and 1 regular action leaves min(3, 2) = 2 slots. Smart
        // actions are added only on API 29+.
        val count = (4 - items.size).coerceAtMost(2)

        if (count > 0) {
            if (pendingActions.isNotEmpty() && isAtLeastApi29) {
                for (index in 0 until pendingActions.size.coerceAtMost(count)) {
                    items.add(NotificationAction.bufferUntil(pendingActions[index], context))
                }
            }
        }

        // Added after the cap, without a limit, so the list can grow past four.
        if (pluginActions.isNotEmpty()) {
            items.addAll(pluginActions)
        }

        return items
    }

    /**
     * A plain newline followed by a half-size newline gives a shorter gap than a full blank line.
     */
    private fun appendLineBreak(builder: SpannableStringBuilder) {
        builder.append('\n')
            .append("\n", createSmallSpan(), 0)
    }

    private fun removeAppearanceSpans(spannable: SpannableStringBuilder) {
        val spans = spannable.getSpans(0, spannable.length,
            TextAppearanceSpan::class.java)

        for (span in spans) {
            spannable.removeSpan(span)
        }
    }

    /**
     * The caller must have rich notifications enabled, because the builder is cast to
     * SpannableStringBuilder; require throws IllegalArgumentException otherwise.
     */
    private fun appendImageSpan(builder: SpannableStringBuilder, message: ChatMessage,
            context: Context) {
        require(richNotificationsEnabled)

        if (!message.hasImageData) return

        val image = message.loadImage(context) ?: return

        // The drawable is bounded to 250 by 250, and its span covers the word "image" appended
        // after the message text.
        val offset = 250
        image.setBounds(0, 0, offset, offset) // Apply reasonable size constrains.

        val span = ImageSpan(image, ImageSpan.ALIGN_BASELINE)
        builder.append("image", span, 0)
    }

    /**
     * Writes the bold sender name once, before the first non-empty message, then each non-empty
     * message. Returns whether any message text was written.
     */
    private fun appendConversation(builder: SpannableStringBuilder, user: Person?,
            group: SheetItems, context: Context): Boolean {

        var bold = false
        var appended = false
        val lastIndex = group.editorSettings.lastIndex

        group.editorSettings.forEachIndexed { index, message ->
            val value = message.text

            if (value.isNullOrEmpty()) return@forEachIndexed
            appended = true

            if (!bold) {
                val userKey = user?.name?.let { if (it.isNotEmpty()) it else null }

                if (userKey != null) {
                    builder.append(userKey, createBoldSpan(), 0)
                        .append('\n')
                }

                bold = true
            }

            builder.append(value)

            if (richNotificationsEnabled) {
                appendImageSpan(builder, message, context)
            }

            // Compares against the last index of the raw list, including messages that were
            // skipped as empty.
            if (index != lastIndex) {
                builder.append('\n')
            }
        }

        return appended
    }

    /**
     * Merges consecutive messages with the same sender name into one SheetItems. A sender who
     * reappears later starts a new group, so A, A, B, A gives three groups.
     */
    private fun groupMessages(messages: List<ChatMessage>): List<SheetItems> {
        if (messages.size < 2) {
            return if (messages.isNotEmpty()) {
                val message = messages.first()
                listOf(SheetItems(message.senderName, message))
            } else {
                emptyList()
            }
        }

        val groups = ArrayList<SheetItems>(6)
        var group: SheetItems? = null
        var user: CharSequence? = null

        for (message in messages) {
            val name = message.senderName

            // TextUtils.equals treats two null names as equal, so consecutive messages without a
            // sender share a group.
            if (group == null || !TextUtils.equals(name, user)) {
                group = SheetItems(name, message)
                groups.add(group)
                user = name
            } else {
                group.getDefaultSettings(message)
            }
        }

        return groups
    }

    /**
     * Half-size text, used on the spacing newline between entries.
     */
    private fun createSmallSpan(): MetricAffectingSpan = RelativeSizeSpan(0.5F)

    private fun createBoldSpan(): MetricAffectingSpan = StyleSpan(Typeface.BOLD)

    private class MessagingContent(
            val title: CharSequence?,
            val text: CharSequence?,
            val icon: Drawable?)
}
