package app.purchase

import android.graphics.drawable.Drawable
import android.view.View
import dralalio.launcher.core.LauncherRoot

open class TextDrawableItem(launcher: LauncherRoot, state: ItemState, view: View, enabled: Boolean = true) : TextItemBase(launcher, state, view, enabled = enabled) {
    fun setTextAndDrawable(sequence: CharSequence, drawable: Drawable) {
        titleView.text = sequence
        super.setDrawable(drawable)
    }

    /**
     * The text is always set. The result is true only when the drawable changed and the new text
     * is not empty.
     */
    fun updateTextAndDrawable(sequence: CharSequence, drawable: Drawable): Boolean {
        titleView.text = sequence
        return super.setDrawableChanged(drawable) && sequence.isNotEmpty()
    }
}
