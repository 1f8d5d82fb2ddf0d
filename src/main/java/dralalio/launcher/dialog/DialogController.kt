package dralalio.launcher.dialog

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.ui.BaseActivity
import app.purchase.LauncherLayoutMetrics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

/**
 * Controller of a shown dialog; its coroutine scope lives until the dialog is dismissed.
 */
abstract class DialogController<DM : SelectionItem>(
    val host: DialogHost,
    val model: DM
) : LauncherLayoutMetrics.LayoutListener, CoroutineScope by MainScope() {
    val manager: LauncherRoot = host.component
    val ui: BaseActivity = host.ui

    /** The activity the dialog is shown in, as a Context. */
    val context: Context
        get() = ui

    /**
     * Registered on creation and removed only in dismiss(), so every controller must be dismissed
     * to drop the listener.
     */
    init {
        manager.layoutMetrics.addListener(this, false)
    }

    abstract fun onAlreadyShown()

    open fun dismiss() {
        coroutineContext.cancel(null)
        manager.layoutMetrics.removeListener(this)
        onDismiss()
        onRemove()
    }

    /**
     * Called by dismiss() first: subclasses start their closing here (a sheet slides away).
     */
    open fun onDismiss() {}

    /**
     * Called by dismiss() after onDismiss(): subclasses take their views out of the container
     * (controllers whose views leave with their own animation do it in onShown).
     */
    open fun onRemove() = onShown()

    open fun onShown() {}

    /**
     * The hosting activity is gone: the scope and the listener are dropped, the model stays with
     * the manager for the next host.
     */
    open fun onHostDestroyed() {
        coroutineContext.cancel(null)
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
