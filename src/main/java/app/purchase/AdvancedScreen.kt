/*
 * Builds the launcher's "advanced" settings page as a pinned, non-collapsible sub-screen whose
 * entries open system settings, web pages, the home-app chooser, a restart and the analytics
 * dialog. The entries appear in the order they are added in buildItem. The licenses sub-screen is
 * held as one instance: it is reported through children and is also built inline into this page.
 * Most handlers log an event through host.eventLogger, and every click handler returns false.
 */
package app.purchase

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import dralalio.launcher.R
import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.util.LauncherUtil
import common.withNewTaskFlags
import dralalio.launcher.util.UrlUtils
import dralalio.launcher.util.ViewUtils
import de.Maxr1998.modernpreferences.Preference
import de.Maxr1998.modernpreferences.PreferenceScreen

class AdvancedScreen(
    host: LauncherRoot
) : KeyedPreferenceScreen(host,
    KEY_SCREEN_ADVANCED
) {

    /**
     * One instance is shared, so the screen listed in children is the same object whose item is
     * built at the licenses position below.
     */
    private val licensesScreen = LicensesScreen(host)

    private val screenItems = CollectionUtils.listOf<KeyedPreferenceScreen>(licensesScreen)

    override val title: String get() = "pref_screen_advanced"

    override val children: List<KeyedPreferenceScreen> get() = screenItems

    /**
     * The builder is keyed with this screen's key. Items are appended in display order, then the
     * finished screen is attached to parent and returned.
     */
    override fun buildItem(parent: PreferenceScreen.Builder): PreferenceScreen {
        val builder = PreferenceScreen.Builder(parent, key)
        builder.titleRes = R.string.pref_advanced
        builder.iconRes = R.drawable.ic_more_horiz_white_24dp
        builder.setCollapsible(false)
        builder.setPinned(true)
        builder.addPreferenceItem(Preference(KEY_APP_INFO).apply {
            titleRes = R.string.app_options_info
            iconRes = R.drawable.ic_info_24dp
            // The version text is formatted into the summary resource, so it shows only as fixed
            // here.
            summary = context.getString(R.string.pref_app_info_summary, "0.99.0")
            setOnClickListener { _, node ->
                val view = node.itemView
                // The app details settings action expects a package-scheme URI, here
                // package:dralalio.launcher.
                val packageUri = Uri.fromParts("package", "dralalio.launcher", null)
                // The settings activity opens this app's own details page, identified by the
                // package URI above.
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    .setData(packageUri)
                val launchContext = context
                intent.withNewTaskFlags()
                // node.itemView may be null, in which case null source bounds are passed.
                intent.setSourceBounds(view?.getScreenBounds())
                // A scale-up animation from the tapped row is used, and default options are used
                // when that call returns null.
                val launchOptions = ViewUtils.makeScaleUpOptions(view)
                    ?: ViewUtils.makeDefaultOptions(launchContext)
                // A missing settings activity shows a not-available message, and any other
                // exception is reported. Neither one escapes, so the event below is logged even
                // when the launch fails.
                try {
                    launchContext.startActivity(intent, launchOptions)
                } catch (e: ActivityNotFoundException) {
                    ErrorLogger.showAppNotAvailable(launchContext)
                } catch (e: Exception) {
                    ErrorLogger.reportUnknownError(launchContext, e)
                }
                host.eventLogger.logEvent("pref_app_info")
                false
            }
        })
        builder.addPreferenceItem(Preference(KEY_CHANGELOG).apply {
            titleRes = R.string.pref_changelog
            iconRes = R.drawable.ic_insert_drive_file_24dp
            setOnClickListener { _, node ->
                val view = node.itemView
                // The link comes from a string resource, and the tapped row is passed along with
                // it.
                UrlUtils.openUrl(context, R.string.telegram_news_group_link, view)

                false
            }
        })
        builder.addPreferenceItem(Preference(KEY_SET_LAUNCHER).apply {
            titleRes = R.string.pref_switch_launcher
            iconRes = R.drawable.ic_home_24dp
            setOnClickListener { _, node ->
                val view = node.itemView
                LauncherUtil.openHomeSettings(context, view)
                host.eventLogger.logEvent("pref_select_home")
                false
            }
        })
        builder.addPreferenceItem(Preference(KEY_RESTART_LAUNCHER).apply {
            titleRes = R.string.pref_restart_launcher
            iconRes = R.drawable.ic_replay_24dp
            summaryRes = R.string.pref_restart_launcher_summary
            setOnClickListener { _, _ ->
                LauncherUtil.restartApp(context)
                false
            }
        })
        builder.addPreferenceItem(Preference(KEY_PRIVACY_POLICY).apply {
            titleRes = R.string.terms_privacy_policy
            setOnClickListener { _, _ ->
                host.eventLogger.logEvent("pref_advanced")
                UrlUtils.openCustomTab(context, "https://launcher.example/privacy")
                false
            }
        })
        builder.addPreferenceItem(Preference(KEY_TOS).apply {
            titleRes = R.string.terms_terms_of_service
            setOnClickListener { _, _ ->
                host.eventLogger.logEvent("pref_advanced")
                UrlUtils.openCustomTab(context, "https://launcher.example/tos")
                false
            }
        })
        builder.addPreferenceItem(Preference(KEY_ANALYTICS).apply {
            titleRes = R.string.pref_analytics
            setOnClickListener { _, _ ->
                host.eventLogger.showAnalyticsDialog(host)
                false
            }
        })
        // The shared licenses screen adds its own item to this builder here, between analytics and
        // translations.
        licensesScreen.buildItem(builder)
        builder.addPreferenceItem(Preference(KEY_TRANSLATIONS).apply {
            titleRes = R.string.pref_translations
            setOnClickListener { _, node ->
                val view = node.itemView
                UrlUtils.openUrl(context, R.string.translations_link, view)
                host.eventLogger.logEvent("pref_translations")
                false
            }
        })
        return builder.build().also(parent::addPreferenceItem)
    }

}

/**
 * These keys are file-private, and each one identifies one preference among this screen's items.
 */
private const val KEY_SCREEN_ADVANCED = "KEY_SCREEN_ADVANCED"
private const val KEY_APP_INFO = "KEY_APP_INFO"
private const val KEY_CHANGELOG = "KEY_CHANGELOG"
private const val KEY_SET_LAUNCHER = "KEY_SET_LAUNCHER"
private const val KEY_RESTART_LAUNCHER = "KEY_RESTART_LAUNCHER"
private const val KEY_PRIVACY_POLICY = "KEY_PRIVACY_POLICY"
private const val KEY_TOS = "KEY_TOS"
private const val KEY_ANALYTICS = "KEY_ANALYTICS"
private const val KEY_TRANSLATIONS = "KEY_TRANSLATIONS"
