package common

import android.content.SharedPreferences
import dralalio.launcher.widget.WidgetManager

/**
 * The root's `settings`: the launcher's one SharedPreferences (every SharedPreferences call is
 * handed to the root's `preferences`), and the home scrollbar's [ScrollNavigator].
 */
class SettingsController(private val widgets: WidgetManager) :
    SharedPreferences by widgets.getLauncher().preferences, ScrollNavigator {

    /**
     * While the scrollbar is dragged the widget host stops taking updates; it takes them again
     * once the drag ends.
     */
    override fun onScrollingChanged(scrolling: Boolean) {
        if (scrolling) {
            widgets.onHidden()
        } else {
            widgets.onVisible(System.currentTimeMillis())
        }
    }
}
