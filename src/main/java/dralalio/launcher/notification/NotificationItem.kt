/*
 * Wraps one status-bar notification for the launcher's notification tiles. At construction it
 * works out fixed traits such as importance, conversation, media and group-summary state, and it
 * later uses them to order itself against other items and to bind its text, actions and reply
 * chips into view holders. Display state lives in one NotificationSummary created through
 * getSummary, and bindViews needs that to exist first. Launching, dismissing through
 * notifyListener and opening settings go through LauncherRoot, LauncherUtil and the system
 * settings screens. Equality and hashing depend only on the notification key.
 */
package dralalio.launcher.notification

import android.app.Notification
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.provider.Settings
import android.service.notification.StatusBarNotification
import android.view.View
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.text.PrecomputedTextCompat
import androidx.core.view.get
import dralalio.launcher.R
import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.util.LaunchOptions
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.SdkVersionFlags
import dralalio.launcher.util.ViewUtil
import com.google.android.material.chip.Chip
import common.AnimationUtils
import common.AppInfo
import app.purchase.ColorHelper
import app.purchase.ErrorLogger
import app.purchase.FeatureFlags
import app.purchase.NotificationKey
import app.purchase.ThemingManager
import app.purchase.TileAdapter
import common.getDimensionPx
import app.purchase.AppUtils
import common.resolveColorAttr
import java.util.concurrent.atomic.AtomicReference
import com.google.android.material.chip.ChipGroup

class NotificationItem constructor(
    private val context: Context,
    private val statusBarNotification: StatusBarNotification,
    private val channel: NotificationSnapshot,
    private val otherNotifications: Collection<NotificationAction> = emptyList()
) {

    private val settings: NotificationKey = NotificationKey(statusBarNotification)
    private val notification: Notification = statusBarNotification.notification
    private val extras: Bundle = notification.extras
    private val category: String? = notification.category
    private val template: String? = extras.getString(Notification.EXTRA_TEMPLATE)
    /**
     * key is a getter over statusBarNotification, which is already assigned above, so the hash can
     * be taken during construction; it lets key comparisons skip the string check when the hashes
     * differ.
     */
    private val keyHash: Int = key.hashCode()
    /**
     * A notification counts as a group summary only when it has a group and carries
     * FLAG_GROUP_SUMMARY.
     */
    private val groupSummary: Boolean = notification.group != null && notification.flags and Notification.FLAG_GROUP_SUMMARY == Notification.FLAG_GROUP_SUMMARY
    /**
     * Ongoing notifications (FLAG_ONGOING_EVENT) are not clearable, which also lowers their
     * importance and blocks isDismissible and a non-forced notifyListener.
     */
    private val clearable: Boolean = notification.flags and Notification.FLAG_ONGOING_EVENT != Notification.FLAG_ONGOING_EVENT
    /**
     * In-sort-order priority.
     */
    private val priority: Int = channel.importance

    /**
     * Must stay after template, clearable, category and priority: computeImportance reads them, and
     * moving this line up would make it see null, false and 0.
     */
    private val importance: Int = computeImportance()

    private val styleLazy: Lazy<NotificationContent> = lazy { NotificationContent(this) }
    private val conversation: Boolean = run {
        // A "msg" category is never treated as a conversation here; API 25+ reads the
        // group-conversation flag, and API 22–24 only checks whether a conversation title is
        // present.
        if (category == "msg") false
        else if (SdkVersionFlags.isAtLeastApi25) extras.getBoolean(Notification.EXTRA_IS_GROUP_CONVERSATION)
        else if (SdkVersionFlags.isAtLeastApi22) extras.containsKey(Notification.EXTRA_CONVERSATION_TITLE)
        else false
    }

    /**
     * The result is true when any one of four media hints is present: the MediaStyle template, the
     * "transport" category, a media session extra, or the custom-view flag.
     */
    private val hasMediaSession: Lazy<Boolean> = LauncherUtil.lazyNone {
        template == "android.app.Notification\$MediaStyle"
                || category == "transport"
                || extras.get("android.mediaSession") != null
                || extras.getBoolean("android.contains.customView", false)
    }

    /**
     * Display state, created on first use by getSummary().
     */
    private val viewHolder: AtomicReference<NotificationSummary> = AtomicReference()

    private var dismissed: Boolean = false

    /**
     * Copies another item from the same context and status-bar notification, and can swap in a
     * different channel snapshot or action list.
     */
    constructor(
        other: NotificationItem,
        channel: NotificationSnapshot = other.channel,
        otherNotifications: Collection<NotificationAction> = other.otherNotifications
    ) : this(
        other.context,
        other.statusBarNotification,
        channel,
        otherNotifications
    )

    /**
     * Scores the item from 0 to 3. Example: template null, badge allowed, no user-set importance,
     * priority 0, clearable, no parent channel, category "msg" gives 3. An ongoing notification in
     * the same setup gives 1, and a template outside styleClassNames gives 0.
     */
    private fun computeImportance(): Int {
        return when {
            template != null && !styleClassNames.contains(template) -> {
                0
            }

            // A channel that cannot show badges, or whose importance the user has set, is held at
            // 1 before any category check.
            !channel.canShowBadge || channel.hasUserSetImportance -> {
                1
            }

            else -> {
                val hasPriority = priority == 1

                val userVisible = clearable && !hasPriority
                when {
                    !userVisible -> 1

                    (channel.parentChannelId != null) -> 3

                    category == "msg" -> 3

                    // A null category is not in ignoredCategories, so it scores 2.
                    !ignoredCategories.contains(category) -> 2

                    else -> 1
                }
            }
        }
    }

    /**
     * Returns true when this item should sort before other. A higher priority wins first. If both
     * items have sort keys, the smaller key comes first, and equal keys fall back to
     * isAfterByRank. Otherwise the item wins only when it has a sort key and the other does not;
     * when neither has one the result is false.
     */
    fun compareByPosition(other: NotificationItem): Boolean {
        if (priority != other.priority) {
            return priority > other.priority
        }
        val sortKey = getSortKey()
        val otherSortKey = other.getSortKey()
        if (sortKey != null && otherSortKey != null) {
            val comparison = sortKey.compareTo(otherSortKey)
            if (comparison != 0) {
                return comparison < 0
            }
            return isAfterByRank(other)
        }
        return sortKey != null
    }

    /**
     * The tie-break compares importance, then priority, then the later notification `when` time,
     * each time preferring the larger value.
     */
    private fun isAfterByRank(other: NotificationItem): Boolean {
        if (importance != other.importance) {
            return importance > other.importance
        }
        if (priority != other.priority) {
            return priority > other.priority
        }
        return getWhenTime() > other.getWhenTime()
    }

    private fun isSameKey(other: NotificationItem): Boolean {
        if (keyHash != other.keyHash) {
            return false
        }
        return key == other.key
    }

    fun matchesKeyAndHash(key: String, hashCode: Int): Boolean {
        return keyHash == hashCode && this.key == key
    }

    /**
     * When there is no content intent, the full-screen intent is sent instead. On success an
     * auto-cancel notification is passed to notifyListener with force set, so it goes through even
     * when it is not clearable; on failure the user is told that the app is not available.
     */
    fun launchContent(launcher: LauncherRoot, view: View): Boolean {
        var intent = notification.contentIntent
        if (intent == null) intent = notification.fullScreenIntent

        val handled = LauncherUtil.sendPendingIntent(context, intent, null, view)
        if (handled) {
            if (isAutoCancelFlag)
                notifyListener(launcher, true)
        } else {
            ErrorLogger.showAppNotAvailable(context)
        }

        return handled
    }

    /**
     * Ongoing items are never dismissible. When FeatureFlags.isEnabled is set every clearable item
     * is, priority 4 blocks it, and otherwise only a null category or a category in
     * conversationCategories qualifies.
     */
    fun isDismissible(): Boolean {
        if (!clearable) {
            return false
        }
        if (FeatureFlags.isEnabled) {
            return true
        }
        if (priority == 4) {
            return false
        }

        val category = category ?: return true
        return conversationCategories.contains(category)
    }

    fun getStyle(): NotificationContent {
        return styleLazy.value
    }

    /**
     * Convenience to access notification object.
     */
    fun getNotification(): Notification {
        return notification
    }

    /**
     * Convenience to access extras directly.
     */
    fun getExtras(): Bundle {
        return extras
    }

    fun getOtherNotifications(): Collection<NotificationAction> {
        return otherNotifications
    }

    fun setTimestamp(newTime: Long?) {
    }

    val key: String
        get() = statusBarNotification.key

    val isDismissed: Boolean
        get() = dismissed

    /**
     * shownFlag.getAndSet makes this run only on the first call for a summary; later calls return
     * null. The search results become the actions of a copied item, and an empty result also gives
     * null.
     */
    fun createGroup(): NotificationItem? {
        val summary = getSummary()
        if (summary.shownFlag.getAndSet(true)) {
            return null
        }
        val collection = WhisperShortcutSearch.search(
            summary.text ?: "",
            getWhenTime(),
            context
        )
        return if (collection.isEmpty()) {
            null
        } else NotificationItem(
            this,
            otherNotifications = collection
        )
    }

    /**
     * Dark theme always uses the fixed dark on-background color. Otherwise the notification's own
     * adjusted color is used, with the default icon color when that color is 0.
     */
    fun resolveIconColor(isDarkTheme: Boolean): Int {
        return when {
            isDarkTheme -> ContextCompat.getColor(context, R.color.on_background_dark)
            getColor() != 0 -> getColor()
            else -> ContextCompat.getColor(context, R.color.notification_icon_default_color)
        }
    }

    /**
     * Fills an expandable tile: the time row comes from bindSummary, the subtitle from the app,
     * and the title and text are each hidden when empty.
     */
    fun bindMessage(appInfo: AppInfo, holder: TileAdapter.ExpandableTileViewHolder) {
        val style = getStyle()
        val title = style.title
        val text = style.text

        bindSummary(holder)
        holder.getAppName().text = appInfo.getSubtitle()

        val hasTitle = supportsExpansion() && !title.isNullOrEmpty()
        val hasText = supportsExpansion() && !text.isNullOrEmpty()

        holder.titleView.apply {
            if (hasTitle) {
                visibility = View.VISIBLE
                this.text = title
            } else {
                visibility = View.GONE
            }
        }
        holder.getContentText().apply {
            if (hasText) {
                visibility = View.VISIBLE

                // Messaging-style items (importance 3) show up to 3 lines of text and others show
                // 1; maxLines is only written when it changes.
                val lines = if (isMessagingStyle()) 3 else 1
                if (maxLines != lines)
                    maxLines = lines
                this.text = text
            } else {
                visibility = View.GONE
            }
        }
    }

    fun isMessagingStyle(): Boolean = importance == 3

    fun isConversation(): Boolean = conversation

    /**
     * Lock-free one-time creation: if two threads race, compareAndSet lets only one holder in, and
     * the loser returns the stored one, so every caller shares the same summary.
     */
    fun getSummary(): NotificationSummary {
        val ref = viewHolder.get()
        if (ref != null) return ref

        val holder = NotificationSummary(this)
        return if (viewHolder.compareAndSet(null, holder)) holder else viewHolder.get()
    }

    fun getSettings(): NotificationKey = settings

    val isClearable: Boolean
        get() = clearable

    fun isSameNotification(other: NotificationItem): Boolean = this === other || isSameKey(other)

    fun getChannel(): NotificationSnapshot = channel

    fun hasPriorityFlag(): Boolean = importance > 0

    fun getStatusBarNotification(): StatusBarNotification = statusBarNotification

    fun hasMediaSessionFlag(): Boolean = hasMediaSession.value

    fun isHighPriority(): Boolean = importance > 1

    /**
     * Returns false without calling the launcher unless the item is clearable or force is set;
     * otherwise the result comes from launcher.wallpaper.drawer.
     */
    fun notifyListener(launcher: LauncherRoot, force: Boolean): Boolean {
        if (!(clearable || force)) {
            return false
        }

        return launcher.wallpaper.drawer(this)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other)
            return true
        // Equality, like hashCode, uses only the notification key, so two posts of the same key
        // are equal even when their content differs.
        if (other !is NotificationItem)
            return false
        return isSameKey(other)
    }

    fun getColor(): Int {
        return ColorHelper.findMinimumContrastColor(notification.color, Color.WHITE, true, 3.0)
    }

    /**
     * Notification.getLargeIcon exists from API 23, so older releases report no large icon.
     */
    fun getLargeIconDrawable(): Drawable? {
        return when {
            !SdkVersionFlags.isAtLeastApi23 -> null
            else -> notification.getLargeIcon()?.loadDrawable(context)
        }
    }

    fun hasLargeIcon(): Boolean {
        return SdkVersionFlags.isAtLeastApi23 && notification.getLargeIcon() != null
    }

    fun isGroupSummary(): Boolean {
        return groupSummary
    }

    override fun hashCode(): Int {
        return keyHash
    }

    /**
     * && binds tighter than ||, so this means the same object, or the same key together with the
     * same post time and an equal channel snapshot.
     */
    fun isSameContent(other: NotificationItem): Boolean {
        return this === other
                || isSameKey(other)
                && getPostTime() == other.getPostTime()
                && channel == other.channel
    }

    fun getTemplate(): String? = template

    /**
     * When both items have groups, the group names are compared first, and within one group the
     * summary is placed after its children. If only one item is grouped, the result is true for
     * the grouped one; if neither is, it is false.
     */
    fun isAfter(item: NotificationItem): Boolean {
        val group = group
        val otherGroup = item.group
        return when {
            group != null && otherGroup != null -> {
                val comparison = group.compareTo(otherGroup)
                when {
                    comparison != 0 -> return comparison > 0

                    groupSummary && !item.groupSummary -> true
                    !groupSummary && item.groupSummary -> false

                    else -> compareByPosition(item)
                }
            }

            else -> return group != null
        }
    }

    /**
     * Only the counts of smart actions and smart replies are compared, not their contents.
     */
    fun hasSameActions(other: NotificationItem): Boolean {
        return channel.smartActions.size == other.channel.smartActions.size
                && channel.smartReplies.size == other.channel.smartReplies.size
    }

    fun getCategory(): String? = category

    val group: String?
        get() = notification.group

    private val isAutoCancelFlag: Boolean
        get() = notification.flags and Notification.FLAG_AUTO_CANCEL != 0

    private val summaryText: CharSequence?
        get() {
            val timestamp = getStyle().timestamp
            return timestamp?.text
        }

    /**
     * require throws when getSummary has not been called for this item yet. Colors are applied
     * first because the chips below read summary.unreadCount and summary.accentTint.
     */
    fun bindViews(launcher: LauncherRoot, holder: TileAdapter.ImageNotificationViewHolder, small: Boolean) {
        val summary = viewHolder.get()
        require(summary != null)

        val context = holder.itemView.context
        applyTheme(context, summary)

        resolveTitleAndText(summary, holder)
        bindMediaContent(holder, summary)
        bindChips(launcher, holder, summary, small)
    }

    private fun bindMediaContent(holder: TileAdapter.ImageNotificationViewHolder, summary: NotificationSummary) {
        val icon = summary.largeIcon
        val picture = summary.picture
        val hasIcon = icon != null
        val hasPicture = picture != null
        val text = summary.text
        val hasText = !text.isNullOrEmpty()

        holder.getSmallImage().apply {
            if (hasIcon) {
                visibility = View.VISIBLE
                setImageDrawable(icon)
            } else {
                visibility = View.GONE
            }
        }
        holder.titleView.visibility = View.GONE

        holder.getContentText().apply {
            if (hasText) {
                visibility = View.VISIBLE
                // text is non-null here because hasText was checked; the text layout is
                // precomputed off the UI thread through a future.
                setTextFuture(PrecomputedTextCompat.getTextFuture(text!!, this.textMetricsParamsCompat, null))
            } else {
                visibility = View.GONE
            }
        }

        holder.getBigPicture().apply {
            if (hasPicture) {
                visibility = View.VISIBLE
                setImageDrawable(picture)
            } else {
                visibility = View.GONE
            }
        }
    }

    /**
     * Example: 4 actions, a reply action with 3 choices and small set give skipped 1, actionCount
     * 3 and total 6. Chips 0–2 show actions 1–3, and chips 3–5 show reply choices 0–2.
     */
    private fun bindChips(launcher: LauncherRoot, holder: TileAdapter.ImageNotificationViewHolder, summary: NotificationSummary, small: Boolean) {
        val actions = summary.items
        val replyAction = summary.replyAction
        // The first action is left out when a reply action is present and small is set
        val skipped = if (replyAction != null && small) 1 else 0
        val chipGroup = holder.getChipGroup()
        val actionCount = actions.size - skipped
        val replies = replyAction?.choices
        val total = (replies?.size ?: 0) + actionCount

        val context = holder.itemView.context
        AnimationUtils.ensureChildCount(chipGroup, total) { Chip(context) }

        for (index in 0 until chipGroup.childCount) {
            if (index < actionCount) {
                val action = actions[index + skipped]
                val chip = chipGroup[index] as Chip
                chip.text = action.title
                chip.tag = action
                chip.chipIcon = action.icon
                chip.chipStrokeWidth = 0f
                chip.setTextColor(summary.unreadCount)
                chip.chipBackgroundColor = summary.accentTint
                chip.setOnClickListener { view ->
                    handleClick(launcher, summary, action, view)
                }
            } else {
                val background = ColorStateList.valueOf(chipGroup.context.resolveColorAttr(R.attr.backgroundColor))
                val strokeWidth = this.context.getDimensionPx(R.dimen.notification_reply_chip_stroke_width)
                val reply = replies!![index - actionCount]
                val chip = chipGroup[index] as Chip
                chip.text = reply
                chip.tag = reply
                chip.chipIcon = null
                chip.chipStrokeWidth = strokeWidth
                chip.setTextColor(chipGroup.context.resolveColorAttr(R.attr.onBackgroundSecondaryColor))
                chip.chipBackgroundColor = background
                chip.setOnClickListener {
                    // Tapping a reply chip sends that choice text through the reply action.
                    replyAction?.let { action -> launcher.shortcuts2.sendSmartReply(action, reply) }
                }
            }
        }
    }

    /**
     * summary.expanded stores the night-mode state the colors were last computed for, so colors
     * are only recomputed after the theme changes.
     */
    private fun applyTheme(context: Context, summary: NotificationSummary) {
        if (summary.expanded != ThemingManager.isNightMode(context)) {
            applyColors(context, summary)
        }
    }

    /**
     * In dark mode the chip background is the secondary dark color; otherwise it is
     * summary.backgroundTint. The small icon is tinted again with the new icon color.
     */
    private fun applyColors(context: Context, summary: NotificationSummary) {
        val dark = ThemingManager.isNightMode(context)
        summary.expanded = dark
        summary.unreadCount = resolveIconColor(dark)
        summary.accentTint = (when {
            dark -> ColorStateList.valueOf(ContextCompat.getColor(this.context, R.color.background_secondary_dark))
            else -> summary.backgroundTint
        })
        summary.smallIcon = ViewUtil.tintDrawableOrNull(summary.smallIcon, summary.unreadCount)
    }

    private fun resolveTitleAndText(summary: NotificationSummary, holder: TileAdapter.ImageNotificationViewHolder) {
        val title = summary.title
        val appLabel = getStyle().appName
        val smallIcon = summary.smallIcon

        val hasTitle = !title.isNullOrEmpty()
        val hasText = !appLabel.isNullOrEmpty()

        // The header shows the notification title when present, and otherwise the app name from
        // the style.
        holder.getAppName().run {
            when {
                hasTitle || hasText -> {
                    visibility = View.VISIBLE
                    text = if (hasTitle) title else appLabel
                }

                else -> visibility = View.GONE
            }
        }

        bindSummary(holder)

        holder.largeImage.run {
            when {
                // The small icon fills the large image slot only when the summary has no large
                // icon, so the two never show together there.
                summary.largeIcon == null && smallIcon != null -> {
                    visibility = View.VISIBLE
                    setImageDrawable(smallIcon)
                }

                else -> visibility = View.GONE
            }
        }
    }

    /**
     * An action whose source is the summary's reply action goes to the reply handler; any other
     * action fires its PendingIntent from the tapped view.
     */
    private fun handleClick(
        launcher: LauncherRoot,
        summary: NotificationSummary,
        action: NotificationAction,
        anchorView: View
    ): Boolean {
        val replyAction = summary.replyAction
        val notificationAction = when {
            replyAction == null || action.sourceAction != replyAction.action -> null
            else -> replyAction
        }

        return when {
            notificationAction != null -> {
                launcher.shortcuts2.handleNotification(notificationAction)
            }

            else -> {
                LauncherUtil.sendPendingIntent(context, action.actionIntent, null, anchorView)
            }
        }
    }

    private fun supportsExpansion(): Boolean {
        return true
    }

    fun setBadgeCount(count: Int?) {
    }

    /**
     * By default this opens the app-level notification settings and passes the channel id as the
     * fragment argument key, both directly and inside the show-fragment bundle. With
     * showAppSettings false it opens the channel settings screen through EXTRA_CHANNEL_ID instead.
     */
    fun openSettings(anchor: View? = null, showAppSettings: Boolean = true) {
        val channelId = channel.channelId

        val action = when {
            showAppSettings -> Settings.ACTION_APP_NOTIFICATION_SETTINGS

            else -> Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS
        }
        val intent = Intent(action).apply {
            when {
                showAppSettings -> {
                    val bundle = Bundle()
                    putExtra(":settings:fragment_args_key", channelId)
                    bundle.putString(":settings:fragment_args_key", channelId)
                    putExtra(":settings:show_fragment_args", bundle)
                }

                else -> putExtra(Settings.EXTRA_CHANNEL_ID, channelId)
            }
            putExtra(Settings.EXTRA_APP_PACKAGE, settings.packageName)
        }

        AppUtils.putFragmentArgs(intent, channelId)
        intent.sourceBounds = anchor?.let(AnimationUtils::getScreenBounds)

        try {
            // Launch options come from the anchor view when it gives any, and otherwise from the
            // defaults. A missing settings activity shows the not-available message, and any other
            // failure is reported.
            context.startActivity(intent, LaunchOptions.getBundle(anchor) ?: LaunchOptions.getDefaultOptions(context))
        } catch (e: ActivityNotFoundException) {
            ErrorLogger.showAppNotAvailable(context)
        } catch (e: Exception) {
            ErrorLogger.reportUnknownError(context, e)
        }
    }

    /**
     * The divider and the time text are shown or hidden together, depending on whether the style
     * timestamp has text.
     */
    fun bindSummary(holder: TileAdapter.ExpandableTileViewHolder) {
        val summarySpannable = summaryText
        val hasSummaryText = !summarySpannable.isNullOrEmpty()
        holder.getTimeDivider().visibility = if (hasSummaryText) View.VISIBLE else View.GONE

        holder.getTimeText().run {
            if (hasSummaryText) {
                visibility = View.VISIBLE
                text = summarySpannable
            } else {
                visibility = View.GONE
            }
        }
    }

    fun getContext(): Context = context

    fun getWhenTime(): Long = notification.`when`

    override fun toString(): String {
        return "${getStyle().appName}: ${getStyle().title} - ${getStyle().text}"
    }

    /**
     * An item without a style timestamp is never reported as removable.
     */
    fun canRemoveAfter(limit: Long): Boolean {
        val timestamp = getStyle().timestamp ?: return false
        return timestamp.isUpdateDue(limit)
    }

    fun getPostTime(): Long {
        return statusBarNotification.postTime
    }

    private fun getSortKey(): String? {
        return notification.sortKey
    }

    fun markDismissed() {
        this.dismissed = true
    }

    companion object {

        /**
         * Items in these categories score 1 instead of 2 in computeImportance.
         */
        private val ignoredCategories: Set<String?> = setOf(
            NotificationCompat.CATEGORY_PROMO,
            NotificationCompat.CATEGORY_SYSTEM,
            NotificationCompat.CATEGORY_PROGRESS,
            NotificationCompat.CATEGORY_ERROR,
            NotificationCompat.CATEGORY_SERVICE,
        )

        private val personalCategories: Set<String> = setOf(
            NotificationCompat.CATEGORY_EMAIL,
            NotificationCompat.CATEGORY_CALL,
            NotificationCompat.CATEGORY_SOCIAL,
            NotificationCompat.CATEGORY_EVENT,
            NotificationCompat.CATEGORY_REMINDER
        )

        /**
         * A template whose class name is outside this set scores importance 0.
         */
        private val styleClassNames: Set<String> = setOf(
            Notification.Style::class.java.name,
            Notification.MessagingStyle::class.java.name,
            Notification.BigTextStyle::class.java.name,
            Notification.InboxStyle::class.java.name,
            Notification.BigPictureStyle::class.java.name
        )

        /**
         * When FeatureFlags.isEnabled is off, only a non-null category in this set lets a
         * clearable item be dismissed.
         */
        private val conversationCategories: Set<String?> = setOf(
            NotificationCompat.CATEGORY_SOCIAL,
            NotificationCompat.CATEGORY_RECOMMENDATION,
            NotificationCompat.CATEGORY_PROMO
        )

        private val clearFlags = setOf(4, 5, 6, 13, 14, 15, 18)
    }
}

internal class ChipTextClickListener(
    private val chip: Chip,
    text: CharSequence,
    color: Float,
    root: ChipGroup,
    tint: ColorStateList,
    private val launcherRoot: LauncherRoot,
    private val item: ReplyAction,
) : View.OnClickListener {
    override fun onClick(view: View) {
        // Sends the chip's current text, read when tapped, as the reply.
        item.sendReply(launcherRoot, chip.text)
    }
}

internal class ChipViewFactory(private val context: Context, private val root: LauncherRoot) : () -> View {
    override fun invoke(): View {
        val chip = Chip(context)
        // Each chip made here gets its typeface from the launcher's font set.
        chip.typeface = root.textRenderer.fontSet.getTypeface(true, true)
        return chip
    }
}
