package app.purchase

import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.dialog.SelectionItem
import dralalio.launcher.ui.BaseActivity

/** Home starts again once [model]'s dialog is done (the first start's accept). */
class RestartRequest(val launcher: LauncherRoot, val model: SelectionItem)

/** The restart of the launcher's activity in front, in the call form the first-start dialog uses. */
fun LauncherRoot.restartWithFade() = ActivityRestarter(this)

class ActivityRestarter(private val launcher: LauncherRoot) {
    /** The activity in front starts again: with a fade when [fade], else recreated in place. */
    fun navigate(request: RestartRequest, fade: Boolean) {
        val activity = launcher.currentActivity as? BaseActivity ?: return
        if (fade) activity.restartWithFade() else activity.recreate()
    }
}
