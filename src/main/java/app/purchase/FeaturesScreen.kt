/*
 * Builds the launcher's features settings page and keeps two of its switches in step with state
 * held elsewhere. buildItem adds the page's rows in display order under gesture, advanced and tips
 * headers. It also hands the builder to two nested screens, attaches the finished page to its
 * parent and keeps references to the notification-dots and home-search switches. onResume and
 * onSharedPreferenceChanged use those references to copy outside state onto the rows, so buildItem
 * must have run before either is called. Private extensions at the end give the leisure row a
 * weather availability check and a way to ask for a location.
 */
package app.purchase

import android.content.Context
import android.content.SharedPreferences
import dralalio.launcher.R
import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.lock_screen.LockScreenController
import dralalio.launcher.shortcut.ShortcutPreviewScreen
import dralalio.launcher.util.SdkVersionFlags
import dralalio.launcher.util.UrlLauncher
import de.Maxr1998.modernpreferences.Preference
import de.Maxr1998.modernpreferences.PreferenceScreen
import de.Maxr1998.modernpreferences.PreferencesAdapter
import de.Maxr1998.modernpreferences.preferences.SwitchPreference
import de.Maxr1998.modernpreferences.preferences.TwoStatePreference
import de.Maxr1998.modernpreferences.preferences.CategoryHeader

/**
 * Passes KEY to the base class, which exposes it as key; buildItem uses that key for this page's
 * own builder.
 */
class FeaturesScreen(ln: LauncherRoot) : KeyedPreferenceScreen(ln, KEY) {
    companion object {
        private const val KEY = "KEY_SCREEN_FEATURE"
    }

    /**
     * Nested screen whose item is added first, right after this page's icon settings and before
     * the notification dots row.
     */
    private val atAGlance = AtAGlancePreferences(ln)
    /**
     * Nested screen whose item is placed between the media row and the most-used apps switch.
     */
    private val appIntegrations = AppIntegrationsScreen(ln)
    /**
     * Assigned only in buildItem and read with !! by syncNotificationDots, so the page must be
     * built before a resume or a dots key change reaches this screen.
     */
    private var notificationDotsPref: SwitchPreference? = null
    /**
     * Assigned in buildItem and read with !! when the HOME_SEARCH key changes, under the same
     * precondition as notificationDotsPref.
     */
    private var homeSearchPref: SwitchPreference? = null

    /**
     * Copies the notification center's dot state onto notificationDotsPref. buildItem must run
     * first, because the field is only set there and is dereferenced with !!. If
     * checked already equals that state, nothing is called, so repeated syncs do no
     * extra work.
     */
    private fun syncNotificationDots() {
        val notificationDots = host.notificationCenter.areDotsEnabled()
        if (notificationDotsPref!!.checked == notificationDots) return
        notificationDotsPref!!.checked = notificationDots
        notificationDotsPref!!.requestRebind()
    }

    /**
     * Rows are added in the order they appear on the page. The batch low priority, leisure, lock
     * screen and gesture navigation rows appear only when their flag, check or API level allows
     * it.
     */
    override fun buildItem(parent: PreferenceScreen.Builder): PreferenceScreen {
        // key is the value given to the base class, KEY from the companion.
        val builder = PreferenceScreen.Builder(parent, key)
        builder.titleRes = R.string.pref_category_features
        // isValueCentric chooses between two summary texts here. Further down it also decides
        // whether some rows get a summary at all.
        builder.summaryRes = if (isValueCentric) R.string.pref_category_features_summary_v2 else R.string.pref_category_features_summary
        builder.iconRes = R.drawable.ic_round_star_border_24dp
        builder.centerIcon = false
        // The nested screen adds its item to this builder before any row of this page.
        atAGlance.buildItem(builder)
        val notificationDots = SwitchPreference("dralalio.launcher.key.NOTIFICATION_DOTS").apply {
            defaultValue = false
            titleRes = R.string.pref_notifications
            if (isValueCentric) summaryRes = R.string.notification_onboarding_title
            iconRes = R.drawable.ic_message_24dp
            checkedChangeListener = (object : TwoStatePreference.OnCheckedChangeListener {
                override fun onCheckedChanged(
                    pref: TwoStatePreference,
                    holder: PreferencesAdapter.ViewHolder?,
                    newValue: Boolean
                ): Boolean {
                    // When the notification center's state differs from the requested value, it is
                    // toggled and false is returned, so the switch does not take the value itself;
                    // syncNotificationDots later sets the row from the notification center. When
                    // the state already matches, true lets the switch keep it. Example: dots off
                    // and the user turns the switch on, so toggleDots is called and false is
                    // returned.
                    return if (host.notificationCenter.areDotsEnabled() != newValue) {
                        host.notificationCenter.toggleDots()
                        false
                    } else {
                        // Dots are already enabled/disabled
                        true
                    }
                }
            })
        }
        notificationDotsPref = notificationDots
        builder.addPreferenceItem(notificationDots)
        // Has no stored value; a click only opens the launcher's settings through homeScreen.
        val hiddenApps = Preference("KEY_HIDDEN_APPS").apply {
            titleRes = R.string.category_blacklist
            if (isValueCentric) summaryRes = R.string.hide_apps_optimize_app_list
            iconRes = R.drawable.ic_eye_crossed_24dp
            clickListener = object : Preference.OnClickListener {
                override fun onClick(
                    pref: Preference,
                    holder: PreferencesAdapter.ViewHolder
                ): Boolean {
                    host.homeScreen.launchSettings()
                    return false
                }
            }
        }
        builder.addPreferenceItem(hiddenApps)
        // Added only when this feature flag is set; no listener is attached here.
        if (FeatureFlags.isBatchLowPriorityEnabled) {
            val batchLowPriority = SwitchPreference("dralalio.launcher.key.BATCH_LOW_PRIORITY_NOTIFICATIONS").apply {
                defaultValue = false
                titleRes = R.string.pref_batch_low_priority_notifications_title
                iconRes = R.drawable.ic_clock_24dp
            }
            builder.addPreferenceItem(batchLowPriority)
        }
        // The leisure row exists only behind its feature flag.
        if (FeatureFlags.isLeisureEnabled) {
            val leisure = Preference("KEY_EDIT_LEISURE").apply {
                titleRes = R.string.app_category_leisure
                summaryRes = R.string.app_category_leisure_description
                iconRes = R.drawable.ic_umbrella_24dp
                clickListener = object : Preference.OnClickListener {
                    override fun onClick(
                        pref: Preference,
                        holder: PreferencesAdapter.ViewHolder
                    ): Boolean {
                        val view = holder.itemView
                        // Without a saved weather location, the click asks the user to choose one
                        // instead of opening the page. The leisure page is pushed, followed by
                        // requestRefresh, only once a location exists.
                        if (!host.weatherController.state.isAvailable) {
                            host.weatherController.requestAccess(view, RequestSource.UNKNOWN)
                        } else {
                            host.homeScreen.pushScreen(LeisureAppsScreen(host))
                            requestRefresh()
                        }
                        return false
                    }
                }
            }
            builder.addPreferenceItem(leisure)
        }
        // Headers split the page into groups; every row added after a header sits under it until
        // the next header.
        val general = CategoryHeader("KEY_FEATURES_CATEGORY_GENERAL").apply {
            titleRes = R.string.pref_category_gestures_and_shortcuts
        }
        builder.addPreferenceItem(general)
        val addShortcut = Preference("KEY_ADD_SHORTCUT").apply {
            titleRes = R.string.pref_add_shortcut
            if (isValueCentric) summaryRes = R.string.pref_add_shortcut_description
            iconRes = R.drawable.ic_link_24dp
            clickListener = object : Preference.OnClickListener {
                override fun onClick(
                    pref: Preference,
                    holder: PreferencesAdapter.ViewHolder
                ): Boolean {
                    // The shortcut preview page is pushed first, then this screen requests a
                    // refresh.
                    host.homeScreen.pushScreen(ShortcutPreviewScreen(host))
                    requestRefresh()
                    return false
                }
            }
        }
        builder.addPreferenceItem(addShortcut)
        // Added only when the lock screen reports that locking is available.
        if (host.lockScreen.isLockAvailable()) {
            val lockScreenAction = SwitchPreference("dralalio.launcher.key.LOCK_SCREEN_ACTION_ENABLED").apply {
                titleRes = R.string.pref_lock_screen_implementation
                val summaryText = host.activity.getString(R.string.pref_lock_screen_implementation_summary)
                // Without root support the summary also states that root is required
                summary = if (!LockScreenController.hasRootAccess) {
                    // Example: without root access, the summary is the root-required text and the
                    // normal summary joined through the dot concatenation resource.
                    host.activity.formatConcatenation(
                        R.string.concatenation_dot,
                        R.string.root_required,
                        secondText = summaryText
                    )
                } else summaryText
                iconRes = R.drawable.ic_power_settings_24dp
                // attachInfo receives the plain title and summary resources, not the composed text
                // with the root note.
                attachInfo(R.string.pref_lock_screen_implementation, R.string.pref_lock_screen_implementation_summary)
            }
            builder.addPreferenceItem(lockScreenAction)
        }
        // No default value is set here, unlike the notification dots, most-used and smart sort
        // switches.
        val googleButton = SwitchPreference("dralalio.launcher.key.GOOGLE_BUTTON").apply {
            titleRes = R.string.pref_google_button
            summaryRes = R.string.pref_google_button_summary
            checkedChangeListener = (object : TwoStatePreference.OnCheckedChangeListener {
                override fun onCheckedChanged(
                    pref: TwoStatePreference,
                    holder: PreferencesAdapter.ViewHolder?,
                    newValue: Boolean
                ): Boolean {
                    // Turning the switch on shows the dialog before logging, while turning it off
                    // only logs. The listener always returns true, so either value is accepted.
                    // Example: switched on, the dialog is shown and "google_button_enabled" is
                    // logged.
                    if (newValue) {
                        host.dialogManager.show(builder = GoogleButtonDialogBuilder)
                    }
                    host.eventLogger.logEvent(if (newValue) "google_button_enabled" else "google_button_disabled")
                    return true
                }
            })
        }
        builder.addPreferenceItem(googleButton)
        // Kept in homeSearchPref so that a change to this key made elsewhere is mirrored onto the
        // row.
        val homeSearch = SwitchPreference("dralalio.launcher.key.HOME_SEARCH").apply {
            titleRes = R.string.pref_search_gesture
            summaryRes = R.string.pref_search_gesture_summary
        }
        builder.addPreferenceItem(homeSearch)
        homeSearchPref = homeSearch
        val advanced = CategoryHeader("KEY_FEATURES_CATEGORY_ADVANCED").apply {
            titleRes = R.string.pref_advanced
        }
        builder.addPreferenceItem(advanced)
        val editMedia = Preference("KEY_EDIT_MEDIA").apply {
            titleRes = R.string.category_music_v2
            summaryRes = R.string.app_options_music_summary
            iconRes = R.drawable.ic_music_note_24dp
            // The block passed to attachTo pushes the music apps page and then requests a refresh;
            // it is given the same title and summary resources the row shows.
            attachTo(this, R.string.category_music_v2, R.string.app_options_music_summary) {
                host.homeScreen.pushScreen(MusicAppsScreen(host))
                requestRefresh()
            }
        }
        builder.addPreferenceItem(editMedia)
        // The second nested screen adds its item here, between the media row and the most-used
        // switch.
        appIntegrations.buildItem(builder)
        // On by default; a click asks widgets2 to rebind.
        val mostUsed = SwitchPreference("dralalio.launcher.key.SHOW_MOST_USED_APPS").apply {
            defaultValue = true
            titleRes = R.string.pref_show_most_used
            summaryRes = if (isValueCentric) R.string.app_options_suggestions_add_summary_v2 else R.string.app_options_suggestions_add_summary
            clickListener = object : Preference.OnClickListener {
                override fun onClick(
                    pref: Preference,
                    holder: PreferencesAdapter.ViewHolder
                ): Boolean {
                    host.widgets2.requestRebind()
                    return false
                }
            }
        }
        builder.addPreferenceItem(mostUsed)
        // On by default; a click asks the action menu to rebind.
        val smartSort = SwitchPreference("dralalio.launcher.key.SMART_SORT").apply {
            defaultValue = true
            titleRes = R.string.pref_smart_sort
            summaryRes = if (isValueCentric) R.string.pref_smart_sort_summary_v2 else R.string.pref_smart_sort_summary
            clickListener = object : Preference.OnClickListener {
                override fun onClick(
                    pref: Preference,
                    holder: PreferencesAdapter.ViewHolder
                ): Boolean {
                    host.actionMenu.requestRebind()
                    return false
                }
            }
        }
        builder.addPreferenceItem(smartSort)
        val tips = CategoryHeader("KEY_FEATURES_CATEGORY_TIPS").apply {
            titleRes = R.string.pref_tips
        }
        builder.addPreferenceItem(tips)
        // Built only on API 29 and up; otherwise the value is null, and the let below adds
        // nothing.
        val gestureNavigation = if (SdkVersionFlags.isAtLeastApi29) {
            Preference("KEY_GESTURE_NAVIGATION").apply {
                titleRes = R.string.dialog_gesture_navigation_title
                iconRes = R.drawable.ic_touch_app_24dp
                clickListener = object : Preference.OnClickListener {
                    override fun onClick(
                        pref: Preference,
                        holder: PreferencesAdapter.ViewHolder
                    ): Boolean {
                        host.dialogManager.show(builder = GestureNavigationDialogBuilder)
                        return false
                    }
                }
            }
        } else null
        gestureNavigation?.let(builder::addPreferenceItem)
        // Like the multiple widgets row below, a click opens a help article in a custom tab from
        // the host's context.
        val folderReplacement = Preference("KEY_FOLDER_REPLACEMENT").apply {
            titleRes = R.string.dialog_folder_replacement_title
            iconRes = R.drawable.ic_folder_24dp
            clickListener = object : Preference.OnClickListener {
                override fun onClick(
                    pref: Preference,
                    holder: PreferencesAdapter.ViewHolder
                ): Boolean {
                    UrlLauncher.openCustomTab(
                        host.activity, "https://help.example/article/38-folders"
                    )
                    return false
                }
            }
        }
        builder.addPreferenceItem(folderReplacement)
        val multipleWidgets = Preference("KEY_MULTIPLE_WIDGETS").apply {
            titleRes = R.string.dialog_multiple_widgets_title
            iconRes = R.drawable.ic_widgets_24dp
            clickListener = object : Preference.OnClickListener {
                override fun onClick(
                    pref: Preference,
                    holder: PreferencesAdapter.ViewHolder
                ): Boolean {
                    UrlLauncher.openCustomTab(
                        host.activity,
                        "https://help.example/article/41-adding-multiple-widgets"
                    )
                    return false
                }
            }
        }
        builder.addPreferenceItem(multipleWidgets)
        // The page is built only after every row is added, then attached to parent and also
        // returned to the caller.
        val item = builder.build()
        parent.addPreferenceItem(item)
        return item
    }

    /**
     * Re-reads the dot state on every resume, since the notification center can change while this
     * page is not shown.
     */
    override fun onResume() {
        super.onResume()
        syncNotificationDots()
    }

    /**
     * A fixed string, not a string resource lookup.
     */
    override val title: String
        get() = "pref_screen_features"

    /**
     * These are the two screens whose items buildItem adds to this page.
     */
    override val children: List<KeyedPreferenceScreen>
        get() = listOf(atAGlance, appIntegrations)

    /**
     * The base handling runs first. After that only two keys are handled here, and any other key,
     * or null, has no further effect.
     */
    override fun onSharedPreferenceChanged(preferences: SharedPreferences?, key: String?) {
        super.onSharedPreferenceChanged(preferences, key)
        // For NOTIFICATION_DOTS the value stored under the key is not read; the row follows the
        // notification center instead.
        when (key) {
            "dralalio.launcher.key.NOTIFICATION_DOTS" -> {
                syncNotificationDots()
            }
            "dralalio.launcher.key.HOME_SEARCH" -> {
                // A missing key reads as false. homeSearchPref must already be set by buildItem.
                // The row is only updated when its checked value differs from the
                // stored one.
                val homeSearch = prefs.getBoolean(key, false)
                if (homeSearchPref!!.checked != homeSearch) {
                    homeSearchPref!!.checked = homeSearch
                }
            }
        }
    }
}

/** The context the settings rows open their pages from. */
private val LauncherRoot.activity: Context
    get() = context

/** The leisure screen needs the weather, which is available once a location is saved. */
private val LauncherRoot.weatherController: dralalio.launcher.weather.WeatherManager
    get() = weather
/**
 * Access counts as available exactly when a saved location exists, and a new WeatherAccess is
 * built on every read.
 */
private val dralalio.launcher.weather.WeatherManager.state: WeatherAccess
    get() = WeatherAccess(getSavedLocation() != null)

/**
 * Holds the single flag that the leisure row's click checks.
 */
private class WeatherAccess(val isAvailable: Boolean)

/** Where a weather access request comes from. */
private enum class RequestSource { UNKNOWN }

/** Asks the user for the weather's location. */
private fun dralalio.launcher.weather.WeatherManager.requestAccess(view: android.view.View, source: RequestSource) =
    promptLocationChoice()
