// Replacement for RoundedImageView (com.rishabhharit.roundedimageview), which is not served here:
// an ImageView whose content is clipped to a rounded rectangle. Written from the launcher's use
// (a preview background set through setImageDrawable); not the library's code.
package com.rishabhharit.roundedimageview

import android.content.Context
import android.graphics.Outline
import android.util.AttributeSet
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.ImageView

open class RoundedImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ImageView(context, attrs, defStyleAttr) {

    /** The corner radius in pixels (16dp unless set). */
    var cornerRadius: Float = 16f * context.resources.displayMetrics.density
        set(value) {
            field = value
            invalidateOutline()
        }

    init {
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setRoundRect(0, 0, view.width, view.height, cornerRadius)
            }
        }
        clipToOutline = true
    }
}
