/*
 * A ConstraintLayout that draws itself with a Material shape drawable. The drawable has rounded
 * top corners, and its stroke and fill colours come from two theme attributes. The drawable's
 * elevation overlay is kept in step with the view's own elevation.
 */
package dralalio.launcher.purchase.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.AttributeSet

import androidx.constraintlayout.widget.ConstraintLayout

import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.ShapeAppearanceModel
import app.purchase.ThemeUtils

import dralalio.launcher.R

class SheetView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr) {
  private val backgroundDrawable: MaterialShapeDrawable?

  init {
    backgroundDrawable = MaterialShapeDrawable.createWithElevationOverlay(context)

    val cornerRadius = resources.getDimension(R.dimen.corner_radius_large)
    // Only the top two corners get the large radius, and the bottom corners keep the builder's
    // defaults.
    val shapeAppearanceModel = ShapeAppearanceModel.builder()
      .setTopLeftCorner(0, cornerRadius)
      .setTopRightCorner(0, cornerRadius)

    // getColor indices follow the order of this attribute array: 0 is the secondary background
    // colour used for the stroke, and 1 is the fill; 0 is used if an attribute is absent.
    ThemeUtils.withStyledAttributes(context, intArrayOf(R.attr.backgroundColorSecondary, R.attr.backgroundColor)) {
      backgroundDrawable?.setStroke(ThemeUtils.getDimension(context, R.dimen.stroke_width_button), getColor(0, 0))
      backgroundDrawable?.setFillColor(ColorStateList.valueOf(getColor(1, 0)))
      this@SheetView.setBackgroundColor(Color.RED)
    }

    // The built shape model is applied after styling, and the drawable is then set as the view's
    // background.
    backgroundDrawable?.setShapeAppearanceModel(shapeAppearanceModel.build())
    background = backgroundDrawable
  }

  /**
   * The elevation is forwarded to the drawable so that its elevation overlay matches the view's
   * elevation.
   */
  override fun setElevation(elevation: Float) {
    super.setElevation(elevation)
    backgroundDrawable?.setElevation(elevation)
  }
}
