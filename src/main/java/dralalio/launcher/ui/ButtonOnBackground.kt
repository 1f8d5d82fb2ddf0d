/*
 * Button variant that, after the base class has set its shape, padding and font, replaces the
 * background and ripple colors with the theme's backgroundColor and onBackgroundRippleColor.
 */
package dralalio.launcher.ui

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import dralalio.launcher.R
import app.purchase.ThemeUtils

class ButtonOnBackground @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0
) : ButtonDefaultBackground(context, attrs, defStyle) {

    init {
        ThemeUtils.withStyledAttributes(
                context,
                intArrayOf(R.attr.backgroundColor, R.attr.onBackgroundRippleColor)
        ) {
            // Indices follow the array order: 0 is the background color and 1 is the ripple color.
            // A missing attribute gives color 0.
            setBackgroundColor(getColor(0, 0))
            rippleColor = ColorStateList.valueOf(getColor(1, 0))
        }
    }
}
