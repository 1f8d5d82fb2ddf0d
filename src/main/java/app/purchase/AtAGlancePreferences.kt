package app.purchase

import android.content.SharedPreferences
import dralalio.launcher.R
import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.widget.WidgetHelper
import de.Maxr1998.modernpreferences.preferences.gcjCJ7xhH70RZt5ezP1w
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AtAGlancePreferences(launcher: LauncherRoot): KeyedPreferenceScreen(launcher, "KEY_SCREEN_AT_A_GLANCE") {
    /**
     * Stays null until buildItem runs.
     */
    private var weatherPreference: ClickablePreference? = null
    /**
     * Shows enabled only when the stored flag is true and isWeatherAvailable() also holds. A
     * missing key counts as false. Does nothing until buildItem has created the preference.
     */
    private fun updateWeatherSummary() {
        weatherPreference?.let {
            it.setSummary(
                if (prefs.getBoolean("dralalio.launcher.key.WEATHER_ENABLED", false) && isWeatherAvailable()) {
                    R.string.state_enabled
                } else {
                    R.string.state_disabled
                }
            )
            it.notifyChanged()
        }
    }
    private val calendarScreen = CalendarScreen(launcher)
    override fun getTitle(): String? = null
    override fun getChildren(): List<KeyedPreferenceScreen> = listOf(calendarScreen)

    class MoveWidgetListener(private val screen: AtAGlancePreferences) : ClickablePreference.ChangeListener {
        override fun onPreferenceClick(preference: ClickablePreference?, holder: PreferenceViewHolder.PreferenceNode?): Boolean {
            screen.requestRefresh()
            screen.host.homeScreen.moveWidget()
            screen.host.launch {
                // The message is posted 500 ms after moveWidget has been called, from a coroutine
                // on host, so this click handler returns without waiting.
                delay(500)
                screen.host.context.post(MoveWidgetMessage())
            }
            return false
        }
    }

    override fun buildItem(cb: PreferenceScreen.Builder): PreferenceScreen {
        val builder = PreferenceScreen.Builder(cb, key)
        builder.setTitle(R.string.pref_category_home_widget)
        builder.setSummary(R.string.pref_category_home_widget_summary_v2)
        builder.setIcon(R.drawable.ic_at_a_glance_24dp)
        builder.setVisibleInLock(false)
        builder.setCollapsible(true)
        // buildItem adds the built screen to the given builder itself
        calendarScreen.buildItem(builder)
        builder.add(ClickablePreference("KEY_WEATHER").apply {
            setTitle(R.string.pref_weather)
            setIcon(R.drawable.ic_filter_drama_24dp)
            setChangeListener { _, _ ->
                host.weather.controller
                false
            }
            weatherPreference = this
        })
        builder.add(ClickablePreference("KEY_WIDGETS").apply {
            setTitle(host.widgets2.getPendingTitleRes())
            setIcon(R.drawable.ic_widgets_24dp)
            setChangeListener { _, _ ->
                if (WidgetHelper.isWidgetPlaced(host)) {
                    requestRefresh()
                }
                false
            }
        })
        builder.add(gcjCJ7xhH70RZt5ezP1w("dralalio.launcher.key.SHOW_MEDIA_PLAYER").apply {
            gQ1eflyMNE0sPNnG2(true)
            ITHdV1g3d9psRkDIM(R.string.pref_media_player)
            HgYHJJmHBdBhW6FpbiLg1iOx(R.string.pref_media_player_summary)
            sNqynSUeAcGVaSRNaOMLCX7B7BR(R.string.pref_media_player_summary_disabled)
            PYLWSYurR8ezzy("dralalio.launcher.key.NOTIFICATION_DOTS")
        })
        builder.add(gcjCJ7xhH70RZt5ezP1w("dralalio.launcher.key.SHOW_CLOCK").apply {
            ITHdV1g3d9psRkDIM(R.string.pref_show_clock)
            gQ1eflyMNE0sPNnG2(true)
            IH3IjktobkK5kCGu0k6(!host.homeScreen.isValueCentric.isEnabled)
            sNqynSUeAcGVaSRNaOMLCX7B7BR(R.string.pref_show_clock_summary_disabled_by_widget)
        })
        val showBatteryPreference = gcjCJ7xhH70RZt5ezP1w("dralalio.launcher.key.SHOW_BATTERY")
        showBatteryPreference.ITHdV1g3d9psRkDIM(R.string.pref_show_battery)
        attachTo(showBatteryPreference, R.string.pref_show_battery, callback = null)
        builder.add(showBatteryPreference)
        builder.add(ClickablePreference("KEY_MOVE_HOME_WIDGET").apply {
            setTitle(R.string.pref_move_home_widget)
            setChangeListener(MoveWidgetListener(this@AtAGlancePreferences))
        })
        // Runs after weatherPreference is assigned above, so the first summary is set here. Later
        // changes arrive through onSharedPreferenceChanged.
        updateWeatherSummary()
        // The built screen is added to the caller's builder here, the same way
        // calendarScreen.buildItem adds its own screen to this one.
        return builder.build().also { cb.add(it) }
    }

    /**
     * Only the weather flag needs a reaction here. Every other key, including a null key, is
     * ignored.
     */
    override fun onSharedPreferenceChanged(preferences: SharedPreferences?, changedKey: String?) {
        when (changedKey) {
            "dralalio.launcher.key.WEATHER_ENABLED" -> updateWeatherSummary()
        }
    }
}
