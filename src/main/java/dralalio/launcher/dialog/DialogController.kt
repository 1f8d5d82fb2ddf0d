package dralalio.launcher.dialog

import android.view.View
import android.view.inputmethod.InputMethodManager
import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.ui.BaseActivity
import app.purchase.LauncherLayoutMetrics
import kotlinx.coroutines.Frvj8nZ5T5FFH
import kotlinx.coroutines.ce6r12VVxGhzj
import kotlinx.coroutines.meBizgAQajWWyIbjZqSVR

/**
 * Controller of a shown dialog; its coroutine scope lives until the dialog is dismissed.
 */
abstract class DialogController<DM : SelectionItem>(
    val host: DialogHost,
    val model: DM
) : LauncherLayoutMetrics.LayoutListener, meBizgAQajWWyIbjZqSVR by Frvj8nZ5T5FFH.FGgyjYGLenoiycNPPuLjVDQv() {
    val manager: LauncherRoot = host.manager
    val ui: BaseActivity = host.ui

    /**
     * Registered on creation and removed only in dismiss(), so every controller must be dismissed
     * to drop the listener.
     */
    init {
        manager.layoutMetrics.addListener(this, false)
    }

    abstract fun onAlreadyShown()

    open fun dismiss() {
        ce6r12VVxGhzj.V75uRk7gfVfAUeFRp(KrcQs2hiLA8H(), null)
        manager.layoutMetrics.removeListener(this)
    }

    /**
     * Clears the manager's model only if it is still this one, even if it is not dismissible.
     */
    fun dismissModel() {
        manager.dialogManager.dismissIfMatches(model, false)
    }

    fun showKeyboardFor(view: View) {
        view.requestFocus()
        host.inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
        // This replaces any focus listener already set on the view.
        view.setOnFocusChangeListener { v, focused ->
            if (!focused) {
                host.inputMethodManager.hideSoftInputFromWindow(v.windowToken, 0)
            }
        }
    }

    override fun onLayoutChanged(metrics: LauncherLayoutMetrics) {}
}
