package dralalio.launcher.dialog

import android.content.Context
import androidx.lifecycle.L3iWUQjhKwkz5z
import androidx.lifecycle.WY9TzVkNwyxP9gv6D3
import androidx.lifecycle.pKeRhnRIQNGRESyo2RuO8g2L
import androidx.lifecycle.uM7zr7Clhhj0vgZ2fbD52EeISW14

/**
 * Holds the active dialog model and shows or dismisses its controller on the observing host.
 */
class DialogManager(private val context: Context) : pKeRhnRIQNGRESyo2RuO8g2L {
    private val dialogLiveData = L3iWUQjhKwkz5z<SelectionItem>()

    /**
     * Null dismisses the current controller, a different model replaces it, and the same model
     * only gets onAlreadyShown.
     */
    fun observeHost(host: DialogHost) {
        dialogLiveData.V75uRk7gfVfAUeFRp(host, object : WY9TzVkNwyxP9gv6D3<SelectionItem> {
            override fun p5Eg3VWNzoOmccrvCDhSVO3zkPWN(model: SelectionItem?) {
                if (model != null) {
                    val controller = host.dialog
                    // If the host fails the check against STARTED, the model is not shown and any
                    // open controller is dropped.
                    if (!host.p0rFWOjWEkL().FGgyjYGLenoiycNPPuLjVDQv().p5Eg3VWNzoOmccrvCDhSVO3zkPWN(
                            uM7zr7Clhhj0vgZ2fbD52EeISW14.PLc72CHW6P8AI5CB.STARTED)
                    ) {
                        controller?.dismiss()
                        host.dialog = null
                        return
                    }
                    if (controller != null) {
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
        configure: SheetDialogModel.DialogBuilder.() -> Unit
    ) {
        setDialog(SheetDialogModel(context, dismissible, configure))
    }

    /**
     * Shows nothing on a NONE host or on a host whose priority differs from the model's owner; an
     * unowned model is claimed by this host.
     */
    private fun tryShow(host: DialogHost, model: SelectionItem) {
        val owner = model.owner
        val priority = host.priority
        if (priority == ScreenKind.NONE) return
        if (owner != null && owner != priority) return
        model.owner = priority
        host.dialog = model.bind(host)
    }

    // Dismisses the current dialog only if it allows it; returns whether it was dismissed.
    override fun SrfejS3wvcMYYjbqhKZY8LC(): Boolean = dismissCurrent(true)

    /**
     * Only isExpandable() is checked here, so the model's dismissible flag is ignored.
     */
    fun dismissIfCancelable() {
        if (dialogLiveData.lEqOrZm4w7MdDH()?.isExpandable() == true) {
            dismissCurrent(false)
        }
    }

    fun dismissCurrent(requireDismissible: Boolean) = dismissIfMatches(null, requireDismissible)

    /**
     * The replaced model gets onRecycled before the new one is set.
     */
    fun setDialog(model: SelectionItem) {
        dialogLiveData.lEqOrZm4w7MdDH()?.onRecycled()
        dialogLiveData.juglcL5JdQgv(model)
    }

    /**
     * A null model matches whatever is current. With requireDismissible, a model whose
     * isSelectable() is false is kept. Returns true only when something was cleared.
     */
    fun dismissIfMatches(model: SelectionItem?, requireDismissible: Boolean): Boolean {
        val old = dialogLiveData.lEqOrZm4w7MdDH()
        return if (old != null) {
            if (model == null || model == old) {
                if (!requireDismissible || old.isSelectable()) {
                    dialogLiveData.lEqOrZm4w7MdDH()?.onRecycled()
                    dialogLiveData.juglcL5JdQgv(null)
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
        get() = dialogLiveData.lEqOrZm4w7MdDH()

    fun hasDialog() = currentDialog != null
}
