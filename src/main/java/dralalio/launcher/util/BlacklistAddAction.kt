package dralalio.launcher.util

import app.purchase.AlertDialogAction
import app.purchase.AppInfo
import dralalio.launcher.R
import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.dialog.SimpleSelectionItem.DialogBuilder

/**
 * Confirmation dialog for blacklisting one app. The add happens only when the positive button is
 * pressed, and the owner of the action menu performs it.
 */
internal class BlacklistAddAction(
    private val app: AppInfo,
    private val launcher: LauncherRoot
) : AlertDialogAction {

    override operator fun invoke(builder: DialogBuilder) {
        buildMenu(builder)
    }

    fun buildMenu(builder: DialogBuilder) {
        builder.setTitleOverride(app.titleText)
        builder.setSecondaryIcon(app.iconDrawable, false)
        builder.setTitle(R.string.app_options_app_list_blacklist_add_summary)
        builder.addPositiveButton(R.string.app_options_blacklist_add) { dialog, which ->
            launcher.actionMenu.getOwner().addToBlacklist(app)
        }
        builder.show()
    }
}
