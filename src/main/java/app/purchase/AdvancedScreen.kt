package app.purchase

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import dralalio.launcher.R
import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.UrlUtils
import dralalio.launcher.util.ViewUtils

/**
 * Advanced settings page. Its only child screen is the licenses screen, which is also built inline
 * among these items.
 */
class AdvancedScreen(
    host: LauncherRoot
) : KeyedPreferenceScreen(host,
    KEY_SCREEN_ADVANCED
) {

    private val licensesScreen = LicensesScreen(host)

    private val screenItems = CollectionUtils.singletonList(licensesScreen)

    override fun getTitle(): String = "pref_screen_advanced"

    override fun getChildren(): List<KeyedPreferenceScreen> = screenItems

    override fun buildItem(parent: PreferenceScreen.Builder): PreferenceScreen {
        val builder = PreferenceScreen.Builder(parent, key)
        builder.setTitle(R.string.pref_advanced)
        builder.setIcon(R.drawable.ic_more_horiz_white_24dp)
        builder.setCollapsible(false)
        builder.setPinned(true)
        builder.addItem(ClickablePreference(KEY_APP_INFO).apply {
            setTitle(R.string.app_options_info)
            setIcon(R.drawable.ic_info_24dp)
            // The version in the summary is a fixed string, not read from the installed package.
            setSummary(context.getString(R.string.pref_app_info_summary, "0.99.0"))
            setChangeListener { _, node ->
                val view = node.view
                // The app details settings action expects a package-scheme URI, here
                // package:dralalio.launcher.
                val packageUri = Uri.fromParts("package", "dralalio.launcher", null)
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    .setData(packageUri)
                val launchContext = context
                intent.withNewTaskFlags()
                intent.setSourceBounds(view?.getScreenBounds())
                // When no scale-up options are available, the default launch options are used
                // instead.
                val launchOptions = ViewUtils.makeScaleUpOptions(view)
                    ?: ViewUtils.makeDefaultOptions(launchContext)
                // ActivityNotFoundException is caught before the general Exception because it is a
                // subclass; any other launch failure is reported as a generic error.
                try {
                    launchContext.startActivity(intent, launchOptions)
                } catch (e: ActivityNotFoundException) {
                    ErrorReporter.showActivityNotFound(launchContext)
                } catch (e: Exception) {
                    ErrorReporter.showError(launchContext, e)
                }
                // Logged whether or not the launch succeeded.
                host.eventLogger.logEvent("pref_app_info")
                false
            }
        })
        builder.addItem(ClickablePreference(KEY_CHANGELOG).apply {
            setTitle(R.string.pref_changelog)
            setIcon(R.drawable.ic_insert_drive_file_24dp)
            setChangeListener { _, node ->
                val view = node.view
                UrlUtils.openUrl(context, R.string.telegram_news_group_link, view)

                false
            }
        })
        builder.addItem(ClickablePreference(KEY_SET_LAUNCHER).apply {
            setTitle(R.string.pref_switch_launcher)
            setIcon(R.drawable.ic_home_24dp)
            setChangeListener { _, node ->
                val view = node.view
                LauncherUtil.openHomeSettings(host.launcherContext, view)
                host.eventLogger.logEvent("pref_select_home")
                false
            }
        })
        builder.addItem(ClickablePreference(KEY_RESTART_LAUNCHER).apply {
            setTitle(R.string.pref_restart_launcher)
            setIcon(R.drawable.ic_replay_24dp)
            setSummaryRes(R.string.pref_restart_launcher_summary)
            setChangeListener { _, _ ->
                LauncherUtil.restartApp(context)
                false
            }
        })
        // The privacy policy and terms items both log the same pref_advanced event, so the two
        // clicks can't be told apart in the log.
        builder.addItem(ClickablePreference(KEY_PRIVACY_POLICY).apply {
            setTitle(R.string.terms_privacy_policy)
            setChangeListener { _, _ ->
                host.eventLogger.logEvent("pref_advanced")
                UrlUtils.openCustomTab(host.launcherContext, "https://launcher.example/privacy")
                false
            }
        })
        builder.addItem(ClickablePreference(KEY_TOS).apply {
            setTitle(R.string.terms_terms_of_service)
            setChangeListener { _, _ ->
                host.eventLogger.logEvent("pref_advanced")
                UrlUtils.openCustomTab(host.launcherContext, "https://launcher.example/tos")
                false
            }
        })
        builder.addItem(ClickablePreference(KEY_ANALYTICS).apply {
            setTitle(R.string.pref_analytics)
            setChangeListener { _, _ ->
                host.eventLogger.showAnalyticsDialog(host)
                false
            }
        })
        // The licenses sub-screen is built into this builder here, between the analytics and
        // translations items, and the same instance is listed by getChildren.
        licensesScreen.buildItem(builder)
        builder.addItem(ClickablePreference(KEY_TRANSLATIONS).apply {
            setTitle(R.string.pref_translations)
            setChangeListener { _, node ->
                val view = node.view
                UrlUtils.openUrl(context, R.string.translations_link, view)
                host.eventLogger.logEvent("pref_translations")
                false
            }
        })
        // The finished screen is registered with the parent as a sub-screen and also returned.
        return builder.build().also(parent::addSubScreen)
    }

}

/**
 * Each item key is distinct, and these constants are private to this file.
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
