/*
 * Builds the hidden community sub-screen of the settings tree: a list of entries for social links,
 * sharing, rating, mail contact, credits and a press kit. Most entries are always added, while
 * some depend on boolean flags read from saveStore or on FeatureFlags checks. Each entry's click
 * handler performs its action and then logs a named event through host.eventLogger; the credits
 * handler is the one that logs first. The built screen is attached to the caller's builder and
 * also returned.
 */
package app.purchase

import dralalio.launcher.R
import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.util.ShareHelper
import dralalio.launcher.util.UrlOpener
import de.Maxr1998.modernpreferences.Preference
import de.Maxr1998.modernpreferences.PreferenceScreen

/**
 * The key passed to the base class identifies this screen, and buildItem reuses it through the
 * inherited key.
 */
class CommunityPreferenceScreen(host: LauncherRoot) : KeyedPreferenceScreen(host, "KEY_SCREEN_COMMUNITY") {

    /**
     * A literal string is returned here, while the visible title of the built screen comes from
     * titleRes below.
     */
    override val title: String get() = "pref_screen_community"

    /**
     * Creates a child builder under target, fills it, builds it and appends the result to target,
     * so callers must not add the returned screen again.
     */
    override fun buildItem(target: PreferenceScreen.Builder): PreferenceScreen {
        val screen = PreferenceScreen.Builder(target, key)
        with(screen) {
            titleRes = R.string.pref_category_community
            iconRes = R.drawable.ic_group_24dp
            // The screen starts hidden, and nothing in this method makes it visible.
            visible = false

            // A null result from saveStore passes this test, so a missing flag shows the entry and
            // only a stored false hides it: null shows, true shows, false hides.
            if (saveStore.getBoolean("show_discord_community") != false) {
                val discord = Preference("KEY_DISCORD")
                discord.titleRes = R.string.pref_discord
                discord.summaryRes = R.string.pref_discord_summary_new
                discord.iconRes = R.drawable.ic_discord_logo_24dp
                discord.setOnClickListener { _, v ->
                    UrlOpener.openUrlFromResource(context, R.string.discord_link, v.itemView)
                    // The event is logged after the link is opened, whether or not anything could
                    // open it.
                    host.eventLogger.logEvent("pref_discord")
                    return@setOnClickListener false
                }
                // Entries appear in the order they are appended with +=, so moving a block
                // reorders the screen.
                screen += discord
            }

            val twitter = Preference("KEY_TWITTER")
            twitter.titleRes = R.string.pref_twitter
            twitter.summaryRes = R.string.pref_twitter_summary
            twitter.iconRes = R.drawable.ic_twitter_24dp
            twitter.setOnClickListener { _, v ->
                UrlOpener.openUrlFromResource(context, R.string.twitter_link, v.itemView)
                host.eventLogger.logEvent("pref_twitter")
                return@setOnClickListener false
            }
            screen += twitter

            val medium = Preference("KEY_MEDIUM")
            medium.titleRes = R.string.pref_medium
            medium.summaryRes = R.string.pref_medium_summary
            medium.iconRes = R.drawable.ic_medium_24dp
            // This entry resolves the string itself and opens it in a custom tab, so it does not
            // pass the clicked view the way the other link entries do.
            medium.setOnClickListener { _, _ ->
                UrlOpener.openCustomTab(context, context.getString(R.string.medium_link))
                host.eventLogger.logEvent("pref_medium")
                return@setOnClickListener false
            }
            screen += medium

            val telegram = Preference("KEY_TELEGRAM")
            telegram.titleRes = R.string.pref_telegram_group
            telegram.summaryRes = R.string.pref_telegram_group_summary
            telegram.iconRes = R.drawable.ic_telegram
            telegram.setOnClickListener { _, v ->
                UrlOpener.openUrlFromResource(context, R.string.telegram_discussion_group_link, v.itemView)
                host.eventLogger.logEvent("pref_telegram")
                return@setOnClickListener false
            }
            screen += telegram

            val reddit = Preference("KEY_REDDIT")
            reddit.titleRes = R.string.pref_reddit
            reddit.summaryRes = R.string.pref_reddit_summary
            reddit.iconRes = R.drawable.ic_reddit_24dp
            reddit.setOnClickListener { _, v ->
                UrlOpener.openUrlFromResource(context, R.string.reddit_link, v.itemView)
                host.eventLogger.logEvent("pref_reddit")
                return@setOnClickListener false
            }
            screen += reddit

            val share = Preference("KEY_SHARE_APP")
            // Share, rate, contact, credits and press kit set a plain title string and have no
            // summary.
            share.title = context.getString(R.string.pref_share)
            share.iconRes = R.drawable.ic_share_24dp
            share.setOnClickListener { _, _ ->
                ShareHelper.shareApp(context)
                host.eventLogger.logEvent("pref_share")
                return@setOnClickListener false
            }
            screen += share

            // Shown when the stored flag is not false and FeatureFlags.isRateHidden() returns
            // false; the feature flag hides it whatever the stored value.
            if (saveStore.getBoolean("show_rate_button") != false && !FeatureFlags.isRateHidden()) {
                val rate = Preference("KEY_RATE")
                rate.title = context.getString(R.string.pref_rate)
                rate.iconRes = R.drawable.ic_round_star_border_24dp
                rate.setOnClickListener { _, v ->
                    if (!host.backHandler.openInPlayStore(v.itemView)) {
                        ErrorLogger.showAppNotAvailable(context)
                    }
                    host.eventLogger.logEvent("pref_rate")
                    return@setOnClickListener false
                }
                screen += rate
            }

            // The same null-means-shown rule applies as for the discord flag.
            if (saveStore.getBoolean("show_contact_via_mail_button") != false) {
                val contact = Preference("KEY_CONTACT_VIA_MAIL")
                contact.title = context.getString(R.string.pref_contact_us)
                contact.iconRes = R.drawable.ic_mail_outline_white_24dp
                contact.setOnClickListener { _, _ ->
                    ShareHelper.sendMail(context)
                    host.eventLogger.logEvent("pref_contact_via_mail")
                    return@setOnClickListener false
                }
                screen += contact
            }

            // Credits depend only on the feature flag; no stored flag is checked.
            if (FeatureFlags.isCreditsEnabled()) {
                val credits = Preference("KEY_CREDITS")
                credits.title = context.getString(R.string.pref_credits)
                credits.iconRes = R.drawable.ic_theaters_24dp
                credits.setOnClickListener { _, _ ->
                    host.eventLogger.logEvent("pref_credits")
                    host.dialogManager.showDialog {
                        with(host.context) {
                            setTitleRes(R.string.pref_credits)
                            // The message is a fixed pair of role lines, then optional list lines,
                            // then a closing line, each ended by appendLine.
                            setMessage(StringBuilder().apply {
                                append(getString(R.string.role_creator))
                                appendLine(": Alex Example")
                                append(getString(R.string.co_developer))
                                appendLine(": Sam Sample")
                                // A null or empty list drops the whole line, label included. For
                                // ["a", "b"], the line is the label, ": ", then both names after
                                // TranslatorNameFormatter joined by ", ".
                                saveStore.getList<String>("community_translators")
                                    ?.takeIf { it.isNotEmpty() }?.let {
                                        append(getString(R.string.role_translators))
                                        append(": ")
                                        appendLine(
                                            it.joinToString(", ", transform = TranslatorNameFormatter)
                                        )
                                    }

                                // The moderators list follows the same skip-on-null-or-empty rule,
                                // with ModeratorNameFormatter applied to each name.
                                saveStore.getList<String>("community_moderators")
                                    ?.takeIf { it.isNotEmpty() }?.let {
                                        append(getString(R.string.role_community_moderators))
                                        append(": ")
                                        appendLine(
                                            it.joinToString(", ", transform = ModeratorNameFormatter)
                                        )
                                    }
                                appendLine(getString(R.string.made_in_germany))
                            })
                        }
                    }
                    return@setOnClickListener false
                }
                screen += credits
            }

            // The press kit entry is always added and opens a fixed address in a custom tab.
            val pressKit = Preference("KEY_PRESS_KIT")
            pressKit.title = context.getString(R.string.pref_press_kit)
            pressKit.iconRes = R.drawable.ic_sticky_note_2_24dp
            pressKit.setOnClickListener { _, _ ->
                UrlOpener.openCustomTab(context, "https://help.launcher.example/article/83-press-kit")
                host.eventLogger.logEvent("pref_press_kit")
                return@setOnClickListener false
            }
            screen += pressKit
        }
        // The screen is built once, added to target, and the same instance is returned.
        val built = screen.build()
        target += built
        return built
    }

}
