package app.purchase

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable

/**
 * An icon made of a glyph drawn in [foreground] on a filled circle of [background] (the home
 * widget's icon: the widgets glyph on the brand colour).
 */
class IconBadge(
    context: Context,
    glyph: Drawable?,
    foreground: Int,
    background: Int
) : Drawable() {

    private val glyph: Drawable? = glyph?.mutate()?.apply {
        colorFilter = PorterDuffColorFilter(foreground, PorterDuff.Mode.SRC_IN)
    }
    private val circlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = background }
    private val size = context.resources.getDimensionPixelSize(dralalio.launcher.R.dimen.app_icon_size)

    override fun draw(canvas: Canvas) {
        val b = bounds
        val radius = minOf(b.width(), b.height()) / 2f
        canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), radius, circlePaint)
        // The glyph takes the middle half of the circle.
        val inset = (radius / 2f).toInt()
        glyph?.setBounds(b.centerX() - inset, b.centerY() - inset, b.centerX() + inset, b.centerY() + inset)
        glyph?.draw(canvas)
    }

    override fun getIntrinsicWidth(): Int = size

    override fun getIntrinsicHeight(): Int = size

    override fun setAlpha(alpha: Int) {
        circlePaint.alpha = alpha
        glyph?.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        circlePaint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
