/*
 * Builds a collapsible settings section for the home widget area: a nested calendar screen, then
 * items for weather, widgets, media player, clock, battery and moving the widget, and adds the
 * built screen to the parent builder. The weather item's summary follows the weather-enabled flag:
 * it is set once the item exists and again whenever that key changes. Clicks on the widget-list
 * and move items call requestRefresh and then act on the home screen. Because weatherPreference is
 * assigned only inside buildItem, any summary update before the first build does nothing.
 */
package app.purchase

import android.content.SharedPreferences
import dralalio.launcher.R
import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.widget.WidgetHelper
import dralalio.launcher.widget.WidgetPreviewScreen
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import de.Maxr1998.modernpreferences.Preference
import de.Maxr1998.modernpreferences.PreferenceScreen
import de.Maxr1998.modernpreferences.PreferencesAdapter
import de.Maxr1998.modernpreferences.preferences.SwitchPreference

class AtAGlancePreferences(launcher: LauncherRoot): KeyedPreferenceScreen(launcher, "KEY_SCREEN_AT_A_GLANCE") {
    private var weatherPreference: Preference? = null
    /**
     * Shows "enabled" only when the stored flag is true (absent counts as false) and
     * isWeatherAvailable agrees; otherwise it shows "disabled". requestRebind makes the
     * already-bound row redraw with the new summary.
     */
    private fun updateWeatherSummary() {
        weatherPreference?.let {
            it.summaryRes = (
                if (prefs.getBoolean("dralalio.launcher.key.WEATHER_ENABLED", false) && isWeatherAvailable()) {
                    R.string.state_enabled
                } else {
                    R.string.state_disabled
                }
            )
            it.requestRebind()
        }
    }
    /** Weather is a Pro feature. */
    private fun isWeatherAvailable(): Boolean = isPro()

    private val calendarScreen = CalendarScreen(launcher)
    override val title: String? get() = null
    override val children: List<KeyedPreferenceScreen> get() = listOf(calendarScreen)

    /**
     * Holds the screen so the click can reach its host and home screen.
     */
    class MoveWidgetListener(private val screen: AtAGlancePreferences) : Preference.OnClickListener {
        override fun onClick(preference: Preference, holder: PreferencesAdapter.ViewHolder): Boolean {
            screen.requestRefresh()
            screen.host.homeScreen.showFab()
            // The scroll request runs in a coroutine on the host, 500 ms after onClick has already
            // returned.
            screen.host.launch {
                delay(500)
                screen.host.homeScreen.onScrollRequested()
            }
            return false
        }
    }

    override fun buildItem(cb: PreferenceScreen.Builder): PreferenceScreen {
        val builder = PreferenceScreen.Builder(cb, key)
        builder.titleRes = R.string.pref_category_home_widget
        builder.summaryRes = R.string.pref_category_home_widget_summary_v2
        builder.iconRes = R.drawable.ic_at_a_glance_24dp
        builder.setVisibleInLock(false)
        builder.setCollapsible(true)
        // buildItem adds the built screen to the given builder itself
        calendarScreen.buildItem(builder)
        builder.addPreferenceItem(Preference("KEY_WEATHER").apply {
            titleRes = R.string.pref_weather
            iconRes = R.drawable.ic_filter_drama_24dp
            setOnClickListener { _, _ ->
                host.weather.promptLocationChoice()
                false
            }
            weatherPreference = this
        })
        builder.addPreferenceItem(Preference("KEY_WIDGETS").apply {
            titleRes = host.widgets2.getPendingTitleRes()
            iconRes = R.drawable.ic_widgets_24dp
            setOnClickListener { _, _ ->
                // Settings close first (home gets a back press), then home shows the widget list.
                requestRefresh()
                host.homeScreen.pushScreen(WidgetPreviewScreen(host))
                false
            }
        })
        builder.addPreferenceItem(SwitchPreference("dralalio.launcher.key.SHOW_MEDIA_PLAYER").apply {
            defaultValue = true
            titleRes = R.string.pref_media_player
            summaryRes = R.string.pref_media_player_summary
            summaryDisabledRes = R.string.pref_media_player_summary_disabled
            // Tied to the notification-dots key through dependency; summaryDisabledRes supplies
            // the text shown when the switch is disabled.
            dependency = "dralalio.launcher.key.NOTIFICATION_DOTS"
        })
        builder.addPreferenceItem(SwitchPreference("dralalio.launcher.key.SHOW_CLOCK").apply {
            titleRes = R.string.pref_show_clock
            defaultValue = true
            // Checked only when buildItem runs: if a widget is already placed, the clock switch is
            // built disabled and shows the widget-related summary.
            enabled = !WidgetHelper.isWidgetPlaced(host)
            summaryDisabledRes = R.string.pref_show_clock_summary_disabled_by_widget
        })
        val showBatteryPreference = SwitchPreference("dralalio.launcher.key.SHOW_BATTERY")
        showBatteryPreference.titleRes = R.string.pref_show_battery
        attachTo(showBatteryPreference, R.string.pref_show_battery, callback = null)
        builder.addPreferenceItem(showBatteryPreference)
        builder.addPreferenceItem(Preference("KEY_MOVE_HOME_WIDGET").apply {
            titleRes = R.string.pref_move_home_widget
            clickListener = (MoveWidgetListener(this@AtAGlancePreferences))
        })
        // weatherPreference was assigned in the apply block above, so the summary can be filled in
        // now.
        updateWeatherSummary()
        // Follows the same pattern as calendarScreen.buildItem: the built screen is returned and
        // also added to the parent builder.
        return builder.build().also { cb.addPreferenceItem(it) }
    }

    /**
     * Only the weather-enabled key is handled; changes to any other key are ignored here.
     */
    override fun onSharedPreferenceChanged(preferences: SharedPreferences?, changedKey: String?) {
        when (changedKey) {
            "dralalio.launcher.key.WEATHER_ENABLED" -> updateWeatherSummary()
        }
    }
}
