package dralalio.launcher.util

import android.view.View
import app.purchase.AlertDialogAction
import app.purchase.AppInfo
import app.purchase.show
import dralalio.launcher.R
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.dialog.SimpleDialogSheet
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

/*
 * The confirmation's builder calls, on the sheet builder and the app.
 */

private val AppInfo.titleText: String
    get() = getTitleText()

private val AppInfo.iconDrawable
    get() = getIconDrawable()

/** The text under the title (the sheet's message). */
private fun DialogBuilder.setTitle(messageRes: Int) = setMessageRes(messageRes)

private fun DialogBuilder.addPositiveButton(labelRes: Int, onClick: (SimpleDialogSheet, View?) -> Unit) =
    setPositiveButton(labelRes, positiveListener = onClick)

/** The app leaves the app list: it joins the hidden apps (the blacklist feed). */
private fun LauncherContext.addToBlacklist(app: AppInfo) = feedManager.blacklist.addItem(app)
