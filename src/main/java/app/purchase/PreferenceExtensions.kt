package app.purchase

import de.Maxr1998.modernpreferences.Preference
import de.Maxr1998.modernpreferences.PreferencesAdapter

/**
 * Sets the row's click listener from a lambda; it gets the row and its view holder and returns
 * whether the row is to be bound again.
 */
fun Preference.setOnClickListener(listener: (Preference, PreferencesAdapter.ViewHolder) -> Boolean) {
    clickListener = object : Preference.OnClickListener {
        override fun onClick(preference: Preference, holder: PreferencesAdapter.ViewHolder): Boolean =
            listener(preference, holder)
    }
}
