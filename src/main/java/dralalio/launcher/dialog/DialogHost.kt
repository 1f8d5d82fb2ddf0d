package dralalio.launcher.dialog

import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.lifecycle.LifecycleOwner
import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.ui.BaseActivity
import kotlinx.coroutines.CoroutineScope

/**
 * Interface of a holder of dialog.
 */
interface DialogHost : CoroutineScope, LifecycleOwner {

    /**
     * Currently shown dialog controller.
     */
    var dialog: DialogController<out SelectionItem>?

    /**
     * Parent view the dialog content is added to.
     */
    val container: ViewGroup

    /**
     * Activity hosting the dialogs.
     */
    val ui: BaseActivity

    /**
     * Input method manager
     */
    val inputMethodManager: InputMethodManager

    /**
     * Screen kind dialogs are shown for; NONE shows no dialog.
     */
    val priority: ScreenKind

    /**
     * Shared root: controllers register with its layoutMetrics and clear their model through its
     * dialogManager.
     */
    val component: LauncherRoot
}
