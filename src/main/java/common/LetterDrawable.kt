package common

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.Drawable

/**
 * A square icon of [size] pixels showing [letters] centred in [color]; stands in for a person
 * without a picture.
 */
class LetterDrawable(
    context: Context,
    private val letters: String,
    color: Int,
    private val size: Int,
) : Drawable() {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        textSize = size * 0.45f
    }

    override fun draw(canvas: Canvas) {
        val b = bounds
        paint.textSize = b.height() * 0.45f
        // The baseline is moved down by half the glyph height so the letters sit in the middle.
        val y = b.exactCenterY() - (paint.descent() + paint.ascent()) / 2f
        canvas.drawText(letters, b.exactCenterX(), y, paint)
    }

    override fun getIntrinsicWidth(): Int = size

    override fun getIntrinsicHeight(): Int = size

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}

/** The first letter of the first and of the last word of [name], upper-cased ("Ada King" -> "AK"). */
fun getInitials(name: CharSequence): String {
    val words = name.toString().trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
    if (words.isEmpty()) return ""
    val first = words.first().substring(0, 1)
    val last = if (words.size > 1) words.last().substring(0, 1) else ""
    return (first + last).uppercase()
}
