package common

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import androidx.core.graphics.ColorUtils
import androidx.core.graphics.drawable.DrawableCompat
import shared.PlainIconDrawable

/**
 * The icon drawables of shortcut results (Sesame shortcuts, contacts): glyphs and letters on a
 * backdrop in the icon shape, and pictures drawn a little smaller than the icon.
 */

/** [drawable] tinted with [tint], at half the size on a backdrop of [backgroundColor]. */
class ShortcutDrawable(
    context: Context,
    drawable: Drawable?,
    tint: Int,
    backgroundColor: Int
) : PlainIconDrawable(
    drawable?.let { d -> DrawableCompat.wrap(d.mutate()).also { DrawableCompat.setTint(it, tint) } },
    backgroundColor,
    0.5f
)

/** The colours of a person's letter icon, made from the person's colour. */
class IconColors(private val color: Int) {
    /** The backdrop: the person's colour, mostly faded to white, so the letter in it stays readable. */
    fun primary(): Int = ColorUtils.blendARGB(color, Color.WHITE, 0.8f)
}

/** [letter] in [textColor], centred on a backdrop of [backgroundColor] in the icon shape. */
class CharIconDrawable(
    context: Context,
    letter: Char,
    backgroundColor: Int,
    textColor: Int
) : PlainIconDrawable(null, backgroundColor, 1f) {
    private val text = letter.uppercaseChar().toString()
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = textColor
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        val b = bounds
        textPaint.textSize = b.height() * 0.5f
        // The baseline is moved down by half the glyph height so the letter sits in the middle.
        val y = b.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2f
        canvas.drawText(text, b.exactCenterX(), y, textPaint)
    }
}

/** [drawable] drawn at [scale] of the bounds, centred. */
class ScaledDrawable(private val drawable: Drawable, private val scale: Float) : Drawable() {
    override fun draw(canvas: Canvas) {
        drawable.bounds = scaledBounds(bounds, scale)
        drawable.draw(canvas)
    }

    override fun getIntrinsicWidth(): Int = drawable.intrinsicWidth

    override fun getIntrinsicHeight(): Int = drawable.intrinsicHeight

    override fun setAlpha(alpha: Int) {
        drawable.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        drawable.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}

/** [bitmap] drawn at [scale] of the bounds, centred. */
class ScaledBitmapDrawable(private val bitmap: Bitmap, private val scale: Float) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    override fun draw(canvas: Canvas) {
        canvas.drawBitmap(bitmap, null, scaledBounds(bounds, scale), paint)
    }

    override fun getIntrinsicWidth(): Int = bitmap.width

    override fun getIntrinsicHeight(): Int = bitmap.height

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}

private fun scaledBounds(bounds: Rect, scale: Float): Rect {
    val dx = (bounds.width() * (1f - scale) / 2f).toInt()
    val dy = (bounds.height() * (1f - scale) / 2f).toInt()
    return Rect(bounds.left + dx, bounds.top + dy, bounds.right - dx, bounds.bottom - dy)
}
