package common

import android.widget.TextView

/** Runs an action when the keyboard's action key of a text field is pressed. */
object ImeActionHelper {

    /**
     * [action] runs when [view]'s keyboard reports [actionId] (an EditorInfo.IME_ACTION_ value,
     * e.g. 3 for search); that key is then consumed.
     */
    fun setOnImeAction(view: TextView, actionId: Int, action: () -> Unit) {
        view.setOnEditorActionListener { _, id, _ ->
            if (id == actionId) {
                action()
                true
            } else {
                false
            }
        }
    }
}
