package app.purchase

import android.content.SharedPreferences
import dralalio.launcher.R
import dralalio.launcher.core.LauncherRoot
import de.Maxr1998.modernpreferences.preferences.gcjCJ7xhH70RZt5ezP1w

/**
 * The refresh reads eventsPref, which is set only in buildItem, so this screen must be built
 * before a preference change reaches it.
 */
internal class CalendarScreen(launcher: LauncherRoot) : KeyedPreferenceScreen(launcher, "KEY_SCREEN_CALENDAR") {

    private lateinit var eventsPref: ClickablePreference

    override val title: String? get() = null

    override fun onSharedPreferenceChanged(preferences: SharedPreferences, key: String?) {
        when (key) {
            "dralalio.launcher.key.CALENDAR_EVENTS_ENABLED" -> {
                refreshState()
            }
        }
    }

    private fun refreshState() {
        val isEnabled: Boolean = prefs.getBoolean("dralalio.launcher.key.CALENDAR_EVENTS_ENABLED", false)

        eventsPref.setSummary(if (isEnabled) R.string.state_enabled else R.string.state_disabled)
        eventsPref.refresh()
    }

    override fun buildItem(builder: PreferenceScreen.Builder): PreferenceScreen {
        val screen = PreferenceScreen.Builder(builder, key)
        screen.setTitle(R.string.pref_home_widget_calendar)

        val summary = context.run {
            getString(
                R.string.concatenation_comma,
                getString(R.string.pref_calendar_home_events),
                getString(R.string.pref_show_date),
            )
        }
        screen.setSummary(summary)

        screen.setIcon(R.drawable.ic_calendar_24dp)
        screen.setSelectable(true)
        screen.setShowDivider(false)

        val showDateSwitch = gcjCJ7xhH70RZt5ezP1w("dralalio.launcher.key.SHOW_CALENDAR").also {
            it.ITHdV1g3d9psRkDIM(R.string.pref_show_date)
            it.HgYHJJmHBdBhW6FpbiLg1iOx(R.string.pref_calendar_agenda_launch_tip_short)
            it.gQ1eflyMNE0sPNnG2(true)
        }
        screen.addItem(showDateSwitch)

        val eventsPref = ClickablePreference("dralalio.launcher.key.CALENDAR_EVENTS_ENABLED").also {
            it.setTitle(R.string.pref_calendar_home_events)
            it.setIcon(R.drawable.ic_event_24dp)
            // A change here starts the task runner; returning false means the listener does not
            // accept the change itself.
            it.setOnChangeListener { _, _ ->
                host.taskRunner.launch()
                false
            }
        }
        screen.addItem(eventsPref)
        // Must be assigned before refreshState runs below, or the lateinit access throws.
        this.eventsPref = eventsPref

        val advanced = ClickablePreference("KEY_CALENDAR_FILTER").also {
            it.setTitle(R.string.pref_calendar_filter)
            it.setIcon(R.drawable.ic_filter_alt_24dp)
        }
        attachTo(advanced, R.string.pref_calendar_filter) {
            host.taskRunner.openFilters()
        }
        screen.addItem(advanced)

        // Sets the initial enabled or disabled summary from the stored value, which defaults to
        // false.
        refreshState()
        // The built screen is added to the parent builder as well as returned.
        return screen.build().also { builder.addItem(it) }
    }
}
