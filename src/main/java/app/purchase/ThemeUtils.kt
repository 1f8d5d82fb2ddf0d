package app.purchase

import android.content.Context
import android.content.res.TypedArray
import android.graphics.drawable.Drawable
import android.util.TypedValue
import androidx.core.graphics.drawable.DrawableCompat

/**
 * Reads values of the current theme and resources.
 */
object ThemeUtils {

    /** Runs [block] on the theme's values of [attrs] (in array order) and recycles them after. */
    fun withStyledAttributes(context: Context, attrs: IntArray, block: TypedArray.() -> Unit) {
        val typedArray = context.obtainStyledAttributes(attrs)
        try {
            typedArray.block()
        } finally {
            typedArray.recycle()
        }
    }

    /** The colour the theme gives to [attr]; 0 if the theme has none. */
    fun getColor(context: Context, attr: Int): Int {
        val typedArray = context.obtainStyledAttributes(intArrayOf(attr))
        try {
            return typedArray.getColor(0, 0)
        } finally {
            typedArray.recycle()
        }
    }

    fun resolveColor(context: Context, attr: Int): Int = getColor(context, attr)

    fun resolveAttrColor(context: Context, attr: Int): Int = getColor(context, attr)

    /** The boolean the theme gives to [attr]; false if the theme has none. */
    fun getBoolean(context: Context, attr: Int): Boolean {
        val value = TypedValue()
        return context.theme.resolveAttribute(attr, value, true) && value.data != 0
    }

    /** The size of the dimension resource [dimenRes] in pixels. */
    fun getDimension(context: Context, dimenRes: Int): Float = context.resources.getDimension(dimenRes)

    fun dimension(context: Context, dimenRes: Int): Float = getDimension(context, dimenRes)

    fun getCornerRadius(context: Context, dimenRes: Int): Float = getDimension(context, dimenRes)

    /** Pixels per density-independent pixel. */
    fun getDensityScale(context: Context): Float = context.resources.displayMetrics.density

    /** A wrapped copy of [drawable] that can be tinted. */
    fun wrap(drawable: Drawable): Drawable = DrawableCompat.wrap(drawable)
}
