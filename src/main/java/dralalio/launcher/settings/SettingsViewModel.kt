/*
 * Holds the settings screen currently shown, so it survives activity recreation, and passes screen
 * selections on to one registered listener. Each selection first updates that state, then notifies
 * the listener, then logs the screen title the first time it appears. The root screen is released
 * when the ViewModel is cleared.
 */
package dralalio.launcher.settings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import dralalio.launcher.core.LauncherApplication
import app.purchase.KeyedPreferenceScreen
import app.purchase.RootScreen
import app.purchase.SettingsScreen
import java.util.LinkedHashSet
import de.Maxr1998.modernpreferences.Preference

/**
 * ViewModel for the settings screen; keeps the current screen and forwards selections to the listener.
 */
class SettingsViewModel(application: Application) : AndroidViewModel(application),
        SelectionListener {
    var state: KeyedPreferenceScreen
        private set

    /**
     * This init block runs before the property initializers below it, so the preference line
     * limits are set before any screen is built.
     */
    init {
        Preference.Config.titleMaxLines = 2
        Preference.Config.summaryMaxLines = 4
    }

    private val launcherCore = LauncherApplication.from(application)
    private val repository: RootScreen
    /**
     * Records titles already logged by showOnce, so a given title is logged at most once for the
     * life of this ViewModel.
     */
    private val shownMessages: MutableSet<String> = LinkedHashSet()

    init {
        repository = RootScreen(launcherCore)
        state = repository
    }

    private fun showOnce(screen: KeyedPreferenceScreen) {
        val title = screen.title
        // A screen with a null title is never logged.
        if (title != null && !shownMessages.contains(title)) {
            shownMessages.add(title)
            launcherCore.eventLogger.logEvent(title)
        }
    }

    override fun onSelected(item: SettingsScreen.ChildEntry) {
        // The state is updated even when no listener is registered, so an activity that attaches
        // later still opens the selected screen.
        state = item.view
        listener?.onSelected(item)
        showOnce(item.view)
    }

    /** The font changed: the entry's screen is built again, so its texts take the new font. */
    fun updateFontType(entry: SettingsScreen.ChildEntry) {
        // Unlike onSelected, the state is left unchanged and nothing is logged.
        listener?.onSelected(entry)
    }

    private var listener: SelectionListener? = null
    fun setListener(listener: SelectionListener) {
        this.listener = listener
    }

    fun removeListener(listener: SelectionListener) {
        // The listener is cleared only when it is the one passed in, so a listener registered by
        // another owner stays in place.
        if (this.listener == listener) {
            this.listener = null
        }
    }

    override fun onCleared() {
        super.onCleared()
        repository.onDestroy()
    }
}
