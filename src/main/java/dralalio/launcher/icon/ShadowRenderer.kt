/*
 * Draws a bitmap over two blurred copies of its alpha mask: a faint ambient shadow, then a
 * stronger key shadow shifted down. Both the blur and the shift scale with radius.
 */
package dralalio.launcher.icon

import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Paint

class ShadowRenderer(private val radius: Int) {

    private val blurPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val drawPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    /**
     * For example, a radius of 96 gives a blur of 1f.
     */
    private val blurFilter = BlurMaskFilter(radius * (2f / 192f), BlurMaskFilter.Blur.NORMAL)

    /**
     * Both paints are shared mutable state, so drawing is serialized per instance.
     */
    @Synchronized
    fun draw(bitmap: Bitmap, canvas: Canvas) {
        // Ambient alpha 30 and key alpha 61 are out of 255.
        drawShadow(bitmap, blurFilter, 30, 61, canvas)
    }

    @Synchronized
    fun drawShadow(bitmap: Bitmap, filter: BlurMaskFilter,
                   ambientAlpha: Int, keyAlpha: Int, canvas: Canvas) {

        val offset = IntArray(2)
        blurPaint.maskFilter = filter
        // extractAlpha also writes the shadow's position into offset
        val shadow = bitmap.extractAlpha(blurPaint, offset)

        // draw ambient shadow
        drawPaint.alpha = ambientAlpha
        canvas.drawBitmap(shadow, offset[0].toFloat(), offset[1].toFloat(), drawPaint)

        // draw key shadow
        drawPaint.alpha = keyAlpha
        // With a radius of 96, the key shadow sits 2 pixels below the ambient one.
        canvas.drawBitmap(shadow, offset[0].toFloat(), offset[1] + radius * (1f / 48f), drawPaint)

        // The alpha is reset to opaque so the source bitmap is drawn unfaded over its shadows.
        drawPaint.alpha = 0xFF
        canvas.drawBitmap(bitmap, 0f, 0f, drawPaint)
    }

    companion object
}
