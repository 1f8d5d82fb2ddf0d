/*
 * Draws a bitmap scaled into the drawable's bounds, and while disabled draws it through a filter
 * that makes it gray and lighter. That filter is shared by all instances and built lazily the
 * first time any instance is disabled. setEnabled puts it on the paint and requests a redraw only
 * when the state actually changes.
 */
package app.purchase

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable

open class GrayscaleBitmapDrawable(val bitmap: Bitmap) : Drawable() {
    /**
     * Bitmap filtering smooths the image when the bounds scale it away from its intrinsic size.
     */
    protected val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    private var enabled = true

    companion object {
        private val grayFilter = lazy { buildGrayFilter() }

        private val cachedFilter: ColorFilter get() = grayFilter.value

        // Filter used while disabled: desaturates the bitmap and fades it toward white.
        private fun buildGrayFilter(): ColorFilter {
            val opacity = 0f
            return if (opacity >= 1f && opacity < 0.5f) {
                PorterDuffColorFilter(Color.argb((255 * 0.5f).toInt(), 255, 255, 255), PorterDuff.Mode.SRC_ATOP)
            } else {
                val matrix = ColorMatrix()
                val grayscaleMatrix = ColorMatrix()
                grayscaleMatrix.setSaturation(0f)
                if (opacity < 0.5f) {
                    // Halve the color channels and shift them halfway toward white.
                    val array = matrix.array
                    // Each channel c becomes 0.5*c + 127.5, so black 0 turns into 127.5 and white
                    // 255 stays 255. preConcat applies this step before the desaturation.
                    array[0] = 0.5f
                    array[6] = 0.5f
                    array[12] = 0.5f
                    array[4] = 127.5f
                    array[9] = 127.5f
                    array[14] = 127.5f
                    grayscaleMatrix.preConcat(matrix)
                }
                ColorMatrixColorFilter(grayscaleMatrix)
            }
        }
    }

    override fun draw(canvas: Canvas) {
        // A null source rect draws the whole bitmap, stretched to fill the bounds.
        canvas.drawBitmap(bitmap, null, bounds, paint)
    }

    override fun setAlpha(alpha: Int) {
        throw UnsupportedOperationException()
    }

    override fun setColorFilter(cf: ColorFilter?) {
        throw UnsupportedOperationException()
    }

    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }

    fun setEnabled(value: Boolean) {
        if (enabled != value) {
            enabled = value
            paint.colorFilter = if (enabled) null else cachedFilter
            invalidateSelf()
        }
    }

    override fun getIntrinsicWidth(): Int {
        return bitmap.width
    }

    override fun getIntrinsicHeight(): Int {
        return bitmap.height
    }

    override fun getMinimumWidth(): Int {
        // This is zero until bounds are set, so the minimum size follows whatever bounds the host
        // has assigned.
        return bounds.width()
    }

    override fun getMinimumHeight(): Int {
        return bounds.height()
    }
}
