/*
 * A ConstraintLayout whose background is a MaterialShapeDrawable with only the top corners
 * rounded, filled with the theme's backgroundColor. Elevation set on the view is passed on to the
 * drawable, so the drawable's elevation overlay follows the view.
 */
package dralalio.launcher.ui

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout
import dralalio.launcher.R
import app.purchase.ThemeUtils
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.ShapeAppearanceModel

class BackgroundRoundedTopView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0
) : ConstraintLayout(context, attrs, defStyle) {

    /**
     * Kept as a field so that setElevation can reach the same drawable that init installs as the
     * background.
     */
    private val backgroundDrawable = MaterialShapeDrawable.createWithElevationOverlay(context)

    init {
        val cornerSize = resources.getDimension(R.dimen.corner_radius_large)
        // Only the two top corners are rounded
        val shapeAppearance = ShapeAppearanceModel.Builder().apply {
            setTopLeftCorner(0, cornerSize)
            setTopRightCorner(0, cornerSize)
        }

        // Index 0 is backgroundColor, the only attribute requested. If it is not set, the fill
        // color falls back to 0.
        ThemeUtils.withStyledAttributes(context, intArrayOf(R.attr.backgroundColor)) {
            backgroundDrawable?.setFillColor(ColorStateList.valueOf(getColor(0, 0)))
        }

        backgroundDrawable?.shapeAppearanceModel = shapeAppearance.build()

        background = backgroundDrawable
    }

    /**
     * If this override runs during the superclass constructor, the field is still null. The safe
     * call tolerates that case.
     */
    override fun setElevation(elevation: Float) {
        super.setElevation(elevation)
        backgroundDrawable?.setElevation(elevation)
    }
}
