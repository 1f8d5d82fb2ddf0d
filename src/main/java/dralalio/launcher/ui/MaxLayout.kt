/*
 * FrameLayout that caps its measured size. In onMeasure, any incoming width or height spec larger
 * than maxWidth or maxHeight is replaced by an AT_MOST spec of the cap before FrameLayout
 * measures. The caps come from styleable attributes and default to Integer.MAX_VALUE, which leaves
 * specs unchanged.
 */
package dralalio.launcher.ui

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import app.purchase.ErrorLogger
import app.purchase.StyleableAttrs

class MaxLayout(context: Context, set: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, set, defStyleAttr) {

    var maxWidth = Integer.MAX_VALUE
    var maxHeight = Integer.MAX_VALUE

    constructor(context: Context, set: AttributeSet?) : this(context, set, 0)

    init {
        if (set != null) {
            context.obtainStyledAttributes(set, StyleableAttrs.MaxLayout, 0, 0).apply {
                try {
                    // Index 1 holds the width cap and index 0 the height cap. An unset attribute
                    // keeps Integer.MAX_VALUE.
                    maxWidth = getDimensionPixelSize(1, maxWidth)
                    maxHeight = getDimensionPixelSize(0, maxHeight)
                } finally {
                    recycle()
                }
            }
        }
    }

    @SuppressLint("DrawAllocation")
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        try {
            var newWidthMeasureSpec = widthMeasureSpec
            // Example: an EXACTLY 1200 width spec with maxWidth 800 becomes AT_MOST 800, so the
            // layout may end up narrower than 800.
            if (View.MeasureSpec.getSize(widthMeasureSpec) > maxWidth) {
                newWidthMeasureSpec =
                    View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST)
            }

            var newHeightMeasureSpec = heightMeasureSpec
            if (View.MeasureSpec.getSize(heightMeasureSpec) > maxHeight) {
                newHeightMeasureSpec =
                    View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST)
            }

            super.onMeasure(newWidthMeasureSpec, newHeightMeasureSpec)
        } catch (ex: Exception) {
            ErrorLogger.reportError(RuntimeException("MaxHeightException"))
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }
}
