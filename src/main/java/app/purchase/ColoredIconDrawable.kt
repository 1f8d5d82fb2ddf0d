package app.purchase

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/**
 * An icon on a plain background: the bounds are filled with [backgroundColor] and [icon], tinted
 * [iconColor], is drawn centred at [iconScale] of the bounds (MediaHsi's placeholder artwork).
 */
class ColoredIconDrawable(
    icon: Drawable,
    iconColor: Int,
    backgroundColor: Int,
    private val iconScale: Float
) : Drawable() {

    private val icon: Drawable = icon.mutate().apply { setTint(iconColor) }
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = backgroundColor }

    override fun draw(canvas: Canvas) {
        val b = bounds
        canvas.drawRect(b, paint)
        val w = (b.width() * iconScale).toInt()
        val h = (b.height() * iconScale).toInt()
        val left = b.left + (b.width() - w) / 2
        val top = b.top + (b.height() - h) / 2
        icon.setBounds(left, top, left + w, top + h)
        icon.draw(canvas)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        icon.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        icon.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Drawable")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
