/*
 * Keeps the current dialog model in one LiveData and lets each observing host turn its changes
 * into controllers. A new model is shown, and null dismisses the host's controller. setDialog and
 * dismissIfMatches call onRecycled on the outgoing model before replacing it. tryShow stamps a
 * model with the screen kind of the first host that shows it, so only hosts of that priority bind
 * it afterwards.
 */
package dralalio.launcher.dialog

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

/**
 * Holds the active dialog model and shows or dismisses its controller on the observing host.
 */
class DialogManager(private val context: Context) {
    private val dialogLiveData = MutableLiveData<SelectionItem>()

    fun observeHost(host: DialogHost) {
        dialogLiveData.observe(host, object : Observer<SelectionItem> {
            override fun onChanged(model: SelectionItem?) {
                if (model != null) {
                    val controller = host.dialog
                    // A host below STARTED drops its controller instead of showing anything. The
                    // model stays in the LiveData.
                    if (!host.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                        controller?.dismiss()
                        host.dialog = null
                        return
                    }
                    if (controller != null) {
                        // A different model replaces the old controller. The same model arriving
                        // again only gets onAlreadyShown, so it is not bound twice.
                        if (controller.model != model) {
                            controller.dismiss()
                            tryShow(host, model)
                        } else {
                            controller.onAlreadyShown()
                        }
                    } else {
                        tryShow(host, model)
                    }
                } else {
                    val controller = host.dialog
                    controller?.dismiss()
                    host.dialog = null
                }
            }
        })
    }

    fun showSheet(
        dismissible: Boolean = true,
        configure: SimpleSelectionItem.DialogBuilder.() -> Unit
    ) {
        setDialog(SimpleSelectionItem(context, dismissible, configure))
    }

    /** [showSheet] for callers that get the builder as a parameter. */
    fun show(configure: (SimpleSelectionItem.DialogBuilder) -> Unit) {
        showSheet { configure(this) }
    }

    /** [setDialog] under the name many callers use. */
    fun show(model: SelectionItem) {
        setDialog(model)
    }

    private fun tryShow(host: DialogHost, model: SelectionItem) {
        val owner = model.getOwner()
        val priority = host.priority
        // Take a model with no owner shown on a host whose priority is X: it becomes owned by X,
        // and a later host with priority Y skips it. A NONE host never claims a model.
        if (priority == ScreenKind.NONE) return
        if (owner != null && owner != priority) return
        model.setOwner(priority)
        host.dialog = model.bind(host)
    }

    // Dismisses the current dialog only if it allows it; returns whether it was dismissed.
    fun onBackPressed(): Boolean = dismissCurrent(true)

    fun dismissIfCancelable() {
        // Only a model whose expandable flag is true is taken away here, and its selectable flag
        // is not checked.
        if (dialogLiveData.value?.expandable == true) {
            dismissCurrent(false)
        }
    }

    fun dismissCurrent(requireDismissible: Boolean) = dismissIfMatches(null, requireDismissible)

    /** false takes the dialog shown now away (the popup closing); true leaves it. */
    fun setActive(active: Boolean) {
        if (!active) dismissCurrent(false)
    }

    fun setDialog(model: SelectionItem) {
        dialogLiveData.value?.onRecycled()
        dialogLiveData.value = model
    }

    fun dismissIfMatches(model: SelectionItem?, requireDismissible: Boolean): Boolean {
        val old = dialogLiveData.value
        return if (old != null) {
            if (model == null || model == old) {
                // With requireDismissible set, as from onBackPressed, a model whose selectable is
                // false stays, and false is returned.
                if (!requireDismissible || old.selectable) {
                    dialogLiveData.value?.onRecycled()
                    dialogLiveData.value = null
                    true
                } else {
                    false
                }
            } else {
                false
            }
        } else {
            false
        }
    }

    val currentDialog: SelectionItem?
        get() = dialogLiveData.value

    fun hasDialog() = currentDialog != null
}
