/*
 * Builds two fixed icon sections from drawables: a star for favorites with an empty title, and a
 * settings section titled with the app name and carrying a second icon.
 */
package dralalio.launcher.scrollbar

import android.content.Context
import app.purchase.ResourceHelper
import dralalio.launcher.R

class ScrollbarHeaders(context: Context) {

	val favoritesEntry = IconScrollItem(ResourceHelper.getDrawable(context, R.drawable.ic_round_star_border_24dp)!!, "", SectionType.FAVORITES)

	val settingsSection: ScrollSection = IconScrollItem(ResourceHelper.getDrawable(context, R.drawable.ic_circle_small_24dp)!!, context.getString(R.string.app_name_untranslated), SectionType.SETTINGS, ResourceHelper.getDrawable(context, R.drawable.ic_settings_24dp)!!)

}
