package app.purchase

import de.Maxr1998.modernpreferences.AbstractPreference
import de.Maxr1998.modernpreferences.Preference
import de.Maxr1998.modernpreferences.PreferenceScreen
import java.util.WeakHashMap

/**
 * Row options the settings screens set on ModernAndroidPreferences rows. Where the library has a
 * field for an option (collapseIcon, includeInCollapseSummary, enabled) the option is that field;
 * the rest (divider, pinned, shown on the lock screen) have none in the library and are kept here
 * per row for the adapter that draws the rows.
 */
class PreferenceViewFlags {
    var dividerAllowedBelow = false
    var pinned = false
    var visibleInLock = true
    var collapsible = true
    var selectable = true
    var enableDisable = true

    companion object {
        private val flags = WeakHashMap<AbstractPreference, PreferenceViewFlags>()

        fun of(preference: AbstractPreference): PreferenceViewFlags =
            flags.getOrPut(preference) { PreferenceViewFlags() }
    }
}

/** Whether the row keeps room for its icon: the library's collapseIcon, inverted. */
var PreferenceScreen.Builder.iconVisible: Boolean
    get() = !collapseIcon
    set(value) {
        collapseIcon = !value
    }

var AbstractPreference.dividerAllowedBelow: Boolean
    get() = PreferenceViewFlags.of(this).dividerAllowedBelow
    set(value) {
        PreferenceViewFlags.of(this).dividerAllowedBelow = value
    }

fun AbstractPreference.setDividerAllowed(allowed: Boolean) {
    dividerAllowedBelow = allowed
}

fun AbstractPreference.setShowDivider(show: Boolean) {
    dividerAllowedBelow = show
}

fun AbstractPreference.setPinned(pinned: Boolean) {
    PreferenceViewFlags.of(this).pinned = pinned
}

fun AbstractPreference.setVisibleInLock(visible: Boolean) {
    PreferenceViewFlags.of(this).visibleInLock = visible
}

/** Whether a collapse row may fold this row into its summary (the library's includeInCollapseSummary). */
fun AbstractPreference.setCollapsible(collapsible: Boolean) {
    PreferenceViewFlags.of(this).collapsible = collapsible
    if (this is Preference) includeInCollapseSummary = collapsible
}

/** Whether the row takes clicks (the library's enabled, on a built row). */
fun AbstractPreference.setSelectable(selectable: Boolean) {
    PreferenceViewFlags.of(this).selectable = selectable
    if (this is Preference) enabled = selectable
}

/** Whether the row takes clicks; see [setSelectable]. */
var AbstractPreference.isEnabled: Boolean
    get() = PreferenceViewFlags.of(this).selectable
    set(value) {
        setSelectable(value)
    }

/** Whether the row's summary tells its enabled or disabled state. */
var AbstractPreference.enableDisable: Boolean
    get() = PreferenceViewFlags.of(this).enableDisable
    set(value) {
        PreferenceViewFlags.of(this).enableDisable = value
    }
