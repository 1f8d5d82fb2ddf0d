/*
 * Describes a built-in launcher shortcut chosen by an integer id and supplies its title, icon and
 * open action. Each id maps through matching when-expressions to a string resource, a drawable and
 * an action, and any other id throws SwitchCaseException. Because init binds the title, an unknown
 * id already fails at construction.
 */
package app.purchase

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import androidx.lifecycle.MutableLiveData
import app.purchase.ResourceHelper.getColor
import app.purchase.ResourceHelper.getDrawable
import dralalio.launcher.R
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.icon.DotsIconProvider
import dralalio.launcher.util.GoogleSearchLauncher
import dralalio.launcher.util.SwitchCaseException

open class ShortcutItem(context: LauncherContext, private val itemId: Int) : AppInfo(context,
    NotificationKey(
        "dralalio.launcher",
        android.os.Process.myUserHandle()
    ), ItemInfoId(itemId, 6)) {

    private val enabled = true

    /**
     * Runs after the superclass is built, so title can read the context; title is a getter with no
     * backing field, so its later declaration does not matter.
     */
    init {
        bind(
            itemId,
            title,
            "#",
            null,
            -1,
            context.scrollbarHeaders.settingsSection,
            0,
            0
        )
    }

    /**
     * Evaluated on every access, so each read looks up the resource again; for example, id 20
     * yields the purchase_pro_title string.
     */
    private val title get() = context.resources.getString(when (itemId) {
        0 -> R.string.calendar_dialog_title
        1 -> R.string.pref_category_search
        2 -> R.string.pref_google_button
        3 -> R.string.launcher_item_google_assistant
        20 -> R.string.purchase_pro_title
        21 -> R.string.pref_title
        10 -> R.string.app_options_edit_sesame_shortcuts
        else -> throw SwitchCaseException(itemId)
    })

    /**
     * Always true, since enabled is a fixed val.
     */
    override fun isPersistable(): Boolean = enabled

    /**
     * Id 10 has no action here and throws UnsupportedOperationException when opened; ids 2 and 3
     * start Google text and voice search.
     */
    override fun open(root: LauncherRoot, view: View?, item: StatefulItem?, data: Bundle?) {
        when (itemId) {
            0 -> root.searchBar.clear()
            1 -> root.homeScreen.reload()
            2 -> GoogleSearchLauncher.launchTextAssist(context)
            3 -> GoogleSearchLauncher.launchVoiceSearch(context)
            20 -> {
                root.navigator.openProActivity(view)
            }
            21 -> root.eventDispatcher.postEvent(HomeEvent.LAUNCH_SETTINGS)
            10 -> throw UnsupportedOperationException()
            else -> throw SwitchCaseException(itemId)
        }
    }

    fun getIconRes() = when (itemId) {
        0 -> R.drawable.ic_calendar_24dp
        1 -> R.drawable.ic_search_24dp
        // Both Google items share one icon.
        2,3 -> R.drawable.ic_google
        20 -> R.drawable.ic_niagara_outlined_with_spark
        21 -> R.drawable.ic_settings_24dp
        10 -> R.drawable.ic_sesame_24dp
        else -> throw SwitchCaseException(itemId)
    }

    /**
     * A DotsIconProvider draws the item itself; any other provider gets a badge built from the
     * resource icon and two colors, rendered for the model's user.
     */
    override fun getIcon(): Drawable {
        return when(val ip = app.iconManager.iconProvider) {
            is DotsIconProvider -> ip.loadDotsIcon(this)
            else -> {
                app.iconManager.iconRenderer.renderBadge(
                    BadgeParams(context,
                        getDrawable(context, getIconRes()),
                        getColor(context, R.color.niagara_dark_blue),
                        getColor(context, R.color.white)
                    ), model.user
                )
            }
        }
    }
}

/** Home's search bar, shown while there is a search state. */
private val LauncherRoot.searchBar: MutableLiveData<SearchState>
    get() = settings.searchState

/** Ends the search shown in the bar (the bar hides). */
private fun MutableLiveData<SearchState>.clear() {
    value = null
}

/** Rebinds every row of the home screen. */
private fun HomeScreenController.reload() = refresh()
