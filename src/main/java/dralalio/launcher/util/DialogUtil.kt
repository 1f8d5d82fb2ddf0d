/*
 * Builds launcher dialogs: a usage report that ranks apps by launch count and can be shared, plus
 * two small dialogs that show text with a button copying it to the clipboard. The usage report
 * runs in a coroutine launched on the root, computes its text on Dispatchers.Default, then shows
 * the dialog. Private extension properties at the end give the report short names for the model,
 * its items and app titles.
 */
package dralalio.launcher.util

import app.purchase.AppInfo
import dralalio.launcher.R
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.core.LauncherRoot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object DialogUtil {
    fun showUsageDump(ctx: LauncherRoot) {
        ctx.launch {
            // withContext returns to the coroutine's own context once the text is built, so the
            // dialog is shown from there.
            val content = withContext(Dispatchers.Default) {
                val allApps = ctx.appRepository.apps
                // apps with any recorded usage, most used first
                val apps = allApps.filterNot {
                    it.getCount() == 0
                }.sortedByDescending { it.getCount() }
                val usageThreshold = 5
                // Example: counts 10, 6, 5, 2 give commonAppNum 2 (above 5) and occasionally 2,
                // while apps with count 0 were removed above and show up as rarely.
                val commonAppNum = apps.count { it.getCount() > usageThreshold }

                // The header is joinToString's prefix, so one "label (count)" line per used app
                // follows it, highest count first.
                apps.joinToString("\n",
                    "Number of ... used apps: \n" +
                            "often: " + commonAppNum + " \n" +
                            "occasionally: " + (apps.size - commonAppNum) + "\n" +
                            "rarely: " + (allApps.size - apps.size) + "\n" +
                            "\n" +
                            "At least occasionally used (usage > " + usageThreshold + " means often used):\n") {
                    it.label + " (" + it.getCount() + ")"
                }
            }
            val str = ctx.context.getString(R.string.dialog_debug_dump_usage)
            ctx.dialogManager.show { b ->
                b.setTitleOverride(str)
                b.setSubtitle(content)
                // The shared text is the shown report, and the title string fills both remaining
                // arguments.
                b.setPositiveButton(R.string.dialog_debug_button_share) { _, _ ->
                    ShareHelper.share(ctx.context, content, str, str)
                }
            }
        }
    }

    fun showConfirmDialog(ctx: LauncherRoot, appInfo: AppInfo) {
        ctx.dialogManager.show { b ->
            b.setHeading(appInfo.getTitleText())
            b.setPositiveButton(R.string.dialog_debug_copy) { bld, _ ->
                LauncherUtil.copyToClipboard(bld.ui, appInfo.getTitleText())
            }
        }
    }

    fun showTextDialog(launcherContext: LauncherContext, title: CharSequence, text: String) {
        launcherContext.dialogManager.show { b ->
            b.setTitleOverride(title)
            b.setSubtitle(text)
            // Copies only the body text, not the title.
            b.setPositiveButton(R.string.dialog_debug_copy) { bld, _ ->
                LauncherUtil.copyToClipboard(bld.ui, text)
            }
        }
    }
}

/** The app model the usage dump reads: every item with its launch count. */
private val LauncherRoot.appRepository: model.WorkspaceModel
    get() = launcherModel

private val model.WorkspaceModel.apps: List<AppInfo>
    get() = getAllItems()

private val AppInfo.label: String
    get() = getTitleText()
