/*
 * Builds a nested calendar settings screen with a date switch, an events entry that opens a
 * dialog, and a filter entry, then adds it to the parent builder. The events entry's summary
 * mirrors a stored boolean: refreshState reads it, and a change to that key re-runs refreshState.
 * buildItem must run before any preference change arrives, since refreshState uses the lateinit
 * eventsPref.
 */
package app.purchase

import android.content.SharedPreferences
import dralalio.launcher.R
import dralalio.launcher.core.LauncherRoot
import de.Maxr1998.modernpreferences.Preference
import de.Maxr1998.modernpreferences.PreferenceScreen
import de.Maxr1998.modernpreferences.preferences.SwitchPreference

internal class CalendarScreen(launcher: LauncherRoot) : KeyedPreferenceScreen(launcher, "KEY_SCREEN_CALENDAR") {

    /**
     * Assigned only in buildItem, so a refreshState call before that throws because the lateinit
     * field is still unset.
     */
    private lateinit var eventsPref: Preference

    override val title: String? get() = null

    /**
     * Only the events-enabled key causes work; any other key, including null, matches no branch
     * and is ignored.
     */
    override fun onSharedPreferenceChanged(preferences: SharedPreferences?, key: String?) {
        when (key) {
            "dralalio.launcher.key.CALENDAR_EVENTS_ENABLED" -> {
                refreshState()
            }
        }
    }

    private fun refreshState() {
        // A missing key reads as false, so the entry shows the disabled summary until a value is
        // stored.
        val isEnabled: Boolean = prefs.getBoolean("dralalio.launcher.key.CALENDAR_EVENTS_ENABLED", false)

        eventsPref.summaryRes = if (isEnabled) R.string.state_enabled else R.string.state_disabled
        // Without the rebind, a row already on screen keeps showing its old summary.
        eventsPref.requestRebind()
    }

    override fun buildItem(builder: PreferenceScreen.Builder): PreferenceScreen {
        val screen = PreferenceScreen.Builder(builder, key)
        screen.titleRes = R.string.pref_home_widget_calendar

        // The summary joins the events and show-date titles through the concatenation_comma format
        // string.
        val summary = context.run {
            getString(
                R.string.concatenation_comma,
                getString(R.string.pref_calendar_home_events),
                getString(R.string.pref_show_date),
            )
        }
        screen.summary = summary

        screen.iconRes = R.drawable.ic_calendar_24dp
        screen.setSelectable(true)
        screen.setShowDivider(false)

        val showDateSwitch = SwitchPreference("dralalio.launcher.key.SHOW_CALENDAR").also {
            it.titleRes = R.string.pref_show_date
            it.summaryRes = R.string.pref_calendar_agenda_launch_tip_short
            it.defaultValue = true
        }
        screen.addPreferenceItem(showDateSwitch)

        val eventsPref = Preference("dralalio.launcher.key.CALENDAR_EVENTS_ENABLED").also {
            it.titleRes = R.string.pref_calendar_home_events
            it.iconRes = R.drawable.ic_event_24dp
            it.setOnClickListener { _, _ ->
                host.taskRunner.showEventsPreferenceDialog()
                false
            }
        }
        screen.addPreferenceItem(eventsPref)
        // Kept so later preference changes can update this entry's summary without rebuilding the
        // screen.
        this.eventsPref = eventsPref

        val advanced = Preference("KEY_CALENDAR_FILTER").also {
            it.titleRes = R.string.pref_calendar_filter
            it.iconRes = R.drawable.ic_filter_alt_24dp
        }
        attachTo(advanced, R.string.pref_calendar_filter) {
            host.taskRunner.showCalendarFilterSelection()
        }
        screen.addPreferenceItem(advanced)

        // Sets the first summary from the stored value, and relies on eventsPref being assigned
        // just above.
        refreshState()
        return screen.build().also { builder.addPreferenceItem(it) }
    }
}
