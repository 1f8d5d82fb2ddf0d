/*
 * Builds a dialog controller's views from one layout resource. inflateContent inflates layoutResId
 * against container, so the parent's layout params apply, then adds the root itself. The layout's
 * root must be a ViewGroup.
 */
package dralalio.launcher.dialog

import android.view.LayoutInflater
import android.view.ViewGroup

/**
 * Layout inflated dialog controller.
 */
abstract class LayoutDialogController<DM : SelectionItem>(host: DialogHost, model: DM) :
    DialogController<DM>(host, model) {

    protected open val container: ViewGroup = host.container
    protected val inflater: LayoutInflater = host.ui.layoutInflater

    protected abstract val layoutResId: Int

    fun inflateContent(): ViewGroup {
        val root = inflater.inflate(layoutResId, container, false)
        container.addView(root)
        return root as ViewGroup
    }
}
