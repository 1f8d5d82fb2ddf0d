/*
 * Shows the apps on the blacklist as a scrollable list of rows and decides how that list is opened
 * from elsewhere in the launcher. loadItems filters the blacklist items through AppInfo.forRoot
 * and builds the rows and scroll sections with a ScrollbarModel; onItem rebuilds them while the
 * screen is selectable. Clicking a row switches to HiddenAppsSettings. The companion entry point
 * shows an explanatory dialog when the blacklist is empty and opens the list directly otherwise.
 * Both paths close the activities stacked over the home activity before switching screens, then
 * log the opening.
 */
package app.purchase

import android.view.View
import dralalio.launcher.R
import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.dialog.SimpleDialogSheet
import dralalio.launcher.scrollbar.ScrollbarModel
import dralalio.launcher.ui.HomeActivity

class BlacklistCategory(_launcherState: LauncherRoot) : ScreenBase(_launcherState, ItemSource.BLACKLIST, arrayOf(9), null) {
    /**
     * One instance is created with the screen, so every getHiddenAppsItem call returns the same
     * item.
     */
    private val hiddenAppsItem = ActionItem(getContext(), R.drawable.ic_edit_24dp)

    init {
        // The rows are there before the list is first shown.
        launchUpdate()
    }

    override fun onViewClick(view: View?) {
        super.onViewClick(view)

        // Every click opens the settings screen, whichever view was passed in.
        homeScreen.switchScreen(HiddenAppsSettings(getLauncher()))
    }

    override fun createHeader(): SummaryInfo? {
        return SummaryInfo(getContext().getText(R.string.category_blacklist), count = 1)
    }

    override fun onResume() {
        super.onResume()

        // Runs after super.onResume so the scrollbar reads this screen's pages once it is active
        // again.
        getLauncher().scrollbar.onPagesChanged(this)
    }

    /**
     * The hidden apps changed (an app was hidden or un-hidden): the rows are built again while
     * the list is shown.
     */
    override fun onItem(idHash: Int) {
        // loadItems always returns true, so this refreshes whenever the screen is selectable.
        if (isSelectable && loadItems()) refreshList()
    }

    override fun getHiddenAppsItem(): ActionItem? {
        return hiddenAppsItem
    }

    override fun loadItems(): Boolean {
        val appList = CollectionUtils.filterApps(
                getLauncher().actionMenu.blacklist.getItemsOrEmpty(),
                AppInfo.forRoot(getLauncher())
        )

        // Rows come in a fixed order: the top-padding header, the title, then one row per app, so
        // three apps give five items.
        val scrollbarModel = ScrollbarModel(getLauncher(), appList.size)
        scrollbarModel.addItem(HeaderItem(getLauncher(), getLauncher().layoutMetrics.getTopPadding()))
        scrollbarModel.addItem(TitledTextItem(getLauncher(), R.string.category_blacklist))
        for (app in appList) {
            scrollbarModel.addItem(TouchBoundsAction(getLauncher(), app))
        }

        setItems(scrollbarModel.items)
        // The sections come from the same model as the items, so scroll targets match the rows
        // just set.
        scrollTargets = scrollbarModel.sections

        return true
    }

    override fun onOpenSettings(): Boolean {
        // Settings are opened through an event, and returning true marks the request as handled.
        getLauncher().eventDispatcher.postEvent(HomeEvent.LAUNCH_SETTINGS)

        return true
    }

    companion object {
        // With no items on the main screen an explanation dialog is shown instead of the list.
        fun showHiddenAppsOrEmptyDialog(root: LauncherRoot) {
            if (root.actionMenu.blacklist.getItemsOrEmpty().isEmpty()) {
                root.dialogManager.showSheet {
                    val builder = this
                    builder.setTitleRes(R.string.hide_apps_optimize_app_list)
                    builder.setMessageRes(R.string.hide_apps_explanation)
                    builder.setPositiveButton(R.string.hide_apps_title) { sheet, _ ->
                        root.controller.addFlag(8)

                        // The settings screen is opened in the listener's onAction, not directly
                        // in the button callback.
                        sheet.addListener(object : SimpleDialogSheet.Listener {
                            override fun onAction() {
                                val next = HiddenAppsSettings(root)

                                openAppsList(root, next)
                            }
                        })
                    }
                    // Cancelling only adds the flag and opens no screen.
                    builder.setNeutralButton(R.string.button_cancel) { _, _ ->
                        root.controller.addFlag(8)
                    }
                }
            } else {
                val next = BlacklistCategory(root)

                openAppsList(root, next)

                // Here the flag is added after the switch; in the dialog path it is added when a
                // button is pressed.
                root.controller.addFlag(8)
            }
        }

        private fun openAppsList(root: LauncherRoot, target: ScreenBase) {
            // Clearing first lets the new screen appear on the home activity instead of under
            // settings screens.
            root.clearBackStack()

            root.homeScreen.switchScreen(target)

            root.eventLogger.logEvent("menu_open_hidden_apps")
        }
    }
}

/**
 * Closes the launcher's activities stacked over the home activity (the settings screens the list
 * may be opened from), so the list opens on the home screen.
 */
private fun LauncherRoot.clearBackStack() {
    activityStack.forEach { ref ->
        val activity = ref.get() ?: return@forEach
        if (activity !is HomeActivity) activity.finish()
    }
}
