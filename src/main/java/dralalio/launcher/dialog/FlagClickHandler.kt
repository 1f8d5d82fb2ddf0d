/*
 * Calls the optional callback with false, but only when flag is set; with flag false or no
 * callback the click is ignored.
 */
package dralalio.launcher.dialog

import android.view.View

internal class FlagClickHandler(
        private val flag: Boolean,
        private val callback: ((SimpleDialogSheet, Boolean) -> Unit)?) : (SimpleDialogSheet, View?) -> Unit {

    override fun invoke(dialog: SimpleDialogSheet, v: View?) {
        this.onClick(dialog, v)
    }

    fun onClick(dialog: SimpleDialogSheet, v: View?) {
        if (flag) {
            callback?.invoke(dialog, false)
        }
    }

}
