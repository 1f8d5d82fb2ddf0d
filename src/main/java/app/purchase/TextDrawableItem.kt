/*
 * A text item whose title and drawable are set together; its Listener gives empty callbacks for
 * rows shown outside the home list.
 */
package app.purchase

import android.graphics.drawable.Drawable
import android.view.View
import dralalio.launcher.core.LauncherRoot

open class TextDrawableItem(launcher: LauncherRoot, state: ItemState, view: View, enabled: Boolean = true) : TextItemBase(launcher, state, view, enabled = enabled) {

    /** Callbacks for a row shown outside the home list (a preview): every one does nothing. */
    interface Listener : HomeCallbacks {
        override fun attachClickListener(holder: TileAdapter.TileViewHolder, view: View) {}

        override fun attachLongClickListener(holder: TileAdapter.TileViewHolder, view: View) {}

        override fun onItemClick(holder: TileAdapter.TileViewHolder) {}

        override fun onSwipeAction(holder: TileAdapter.TileViewHolder) {}

        override fun onIconToggle(holder: TileAdapter.TileViewHolder, isChecked: Boolean) {}

        /**
         * Returns null, so no holder maps to an item.
         */
        override fun getItem(holder: androidx.recyclerview.widget.RecyclerView.ViewHolder): StatefulItem? = null
    }

    fun setTextAndDrawable(sequence: CharSequence, drawable: Drawable) {
        titleView.text = sequence
        // The title is set before the drawable.
        super.setDrawable(drawable)
    }

    fun updateTextAndDrawable(sequence: CharSequence, drawable: Drawable): Boolean {
        titleView.text = sequence
        // setDrawableChanged always runs first, and the result is true only if it reports a change
        // and the text is not empty; the title is set either way.
        return super.setDrawableChanged(drawable) && sequence.isNotEmpty()
    }
}
