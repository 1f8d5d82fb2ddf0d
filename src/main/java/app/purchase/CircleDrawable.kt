/*
 * Draws a filled, anti-aliased circle in the constructor color, centered in the drawable's bounds.
 * The circle's diameter is the bounds width times radiusScale. onBoundsChange recomputes the
 * cached center and radius through updateCircle, and draw only paints those cached values, so
 * bounds must be set before the first draw. Subclasses can override radiusScale and updateCircle
 * and can read the center.
 */
package app.purchase

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable
import androidx.annotation.ColorInt

/**
 * [Drawable] that draws a circle in the center of the [Rect] bounds it is attached to.
 */
abstract class CircleDrawable(
    context: Context,
    @ColorInt private val color: Int,
) : Drawable() {
    /**
     * Subclasses can read the center, but only updateCircle writes it.
     */
    protected var centerX = 0f
        private set
    protected var centerY = 0f
        private set
    private var radius = 0f

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
        color = this@CircleDrawable.color
    }

    /**
     * Fraction of the bounds width used as the circle's diameter. For example, a 48 px width gives
     * a radius of 48 × (11/12) / 2 = 22.
     */
    open val radiusScale: Float
        get() = 11f / 12f // 0.9167

    override fun draw(canvas: Canvas) {
        canvas.drawCircle(centerX, centerY, radius, paint)
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun getOpacity(): Int {
        // Pixels outside the circle and along its anti-aliased edge are left transparent.
        return PixelFormat.TRANSLUCENT
    }

    override fun setAlpha(alpha: Int) {
        throw UnsupportedOperationException()
    }

    override fun getAlpha(): Int {
        return 255
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        throw UnsupportedOperationException()
    }

    protected open fun updateCircle(bounds: Rect) {
        // Only the width is used. With 100×60 bounds the radius is about 45.8, which extends past
        // the top and bottom edges.
        val rectSize = bounds.width() // Assume bounds are square.

        centerX = bounds.exactCenterX()
        centerY = bounds.exactCenterY()
        radius = rectSize * (radiusScale / 2f)
    }

    override fun onBoundsChange(bounds: Rect?) {
        super.onBoundsChange(bounds)
        // With null bounds the previous center and radius are kept.
        if (bounds != null) {
            updateCircle(bounds)
        }
    }

    companion object
}
