package app.purchase

import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import dralalio.launcher.R
import dralalio.launcher.core.LauncherRoot
import kotlinx.coroutines.Job

/** What a text row reports its clicks to: the home list's callbacks. */
typealias ItemState = HomeCallbacks

/**
 * A home-list row showing a text with a drawable above it (an app icon with its label, a widget
 * preview with its name). The text view is the row view itself when that is a TextView, else its
 * R.id.header_text_view; an empty container gets one added. [enabled] false leaves the row
 * without click listeners (TileViewHolder's attach).
 */
open class TextItemBase(
    launcher: LauncherRoot,
    state: ItemState,
    val view: View,
    enabled: Boolean = true
) : TileAdapter.TileViewHolder(launcher, state, view, enabled) {

    val titleView: TextView = view as? TextView
        ?: view.findViewById(R.id.header_text_view)
        ?: TextView(view.context).also { (view as ViewGroup).addView(it) }

    val textView: TextView
        get() = titleView

    private var drawable: Drawable? = null

    /** The row's loading job; a new one cancels the one before (the row was bound again). */
    var job: Job? = null
        set(value) {
            field?.cancel()
            field = value
        }

    /** Shows [drawable] above the text. */
    fun setDrawable(drawable: Drawable?) {
        this.drawable = drawable
        titleView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, drawable, null, null)
    }

    /** Shows [drawable] unless it is the one shown already; true when it changed. */
    fun setDrawableChanged(drawable: Drawable?): Boolean {
        if (drawable === this.drawable) return false
        setDrawable(drawable)
        return true
    }

    /**
     * Sets the text and the drawable. True only when the drawable changed and the text is not
     * empty, so clearing the row ("", null) answers false.
     */
    fun isEmptyText(text: CharSequence, drawable: Drawable?): Boolean {
        titleView.text = text
        return setDrawableChanged(drawable) && text.isNotEmpty()
    }
}
