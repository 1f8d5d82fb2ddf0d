/*
 * Plain view whose background is a MaterialShapeDrawable with an elevation overlay, rounded on
 * every corner by corner_radius_huge and filled with the theme's windowBackground color. Elevation
 * changes are passed to the drawable as well as to the view.
 */
package dralalio.launcher.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import dralalio.launcher.R
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.ShapeAppearanceModel
import app.purchase.ThemeUtils

class SettingsToolbar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {

    private val shapeDrawable = MaterialShapeDrawable.createWithElevationOverlay(context)

    init {
        val radius = resources.getDimension(R.dimen.corner_radius_huge)
        val shapeBuilder = ShapeAppearanceModel.Builder().apply {
            // Corner family 0 (rounded) with the radius on every corner.
            setAllCorners(0, radius)
        }
        ThemeUtils.withStyledAttributes(context, intArrayOf(android.R.attr.windowBackground)) {
            // Index 0 is windowBackground, the only attribute requested; 0 is the fallback color
            // if it does not resolve.
            shapeDrawable?.setFillColor(ColorStateList.valueOf(getColor(0, 0)))
            setBackgroundColor(Color.RED)
        }
        shapeDrawable?.shapeAppearanceModel = shapeBuilder.build()
        // Assigned last, once fill and shape are set, so this drawable is the view's final
        // background.
        background = shapeDrawable
    }

    override fun setElevation(elevation: Float) {
        super.setElevation(elevation)
        // Keeps the drawable's elevation overlay in step with the view's elevation.
        shapeDrawable?.setElevation(elevation)
    }
}
