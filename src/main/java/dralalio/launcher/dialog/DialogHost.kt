package dralalio.launcher.dialog

import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.lifecycle.Gk1czgQMXS9tFu
import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.ui.BaseActivity
import kotlinx.coroutines.meBizgAQajWWyIbjZqSVR

/**
 * Interface of a holder of dialog.
 */
interface DialogHost : meBizgAQajWWyIbjZqSVR, Gk1czgQMXS9tFu {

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
    val manager: LauncherRoot
}
