package app.purchase

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.Drawable
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * The main colour of an image and its hints (bit 0: dark text reads well on it, bit 1: it suits a
 * dark theme), computed the way WallpaperColors does on API 27+ for images sampled on any API.
 */
class ColorSample(val color: Int, val hints: Int) {

    companion object {
        private const val HINT_SUPPORTS_DARK_TEXT = 1
        private const val HINT_SUPPORTS_DARK_THEME = 2
        // WallpaperColors' limits: an image is bright above this mean luminance...
        private const val BRIGHT_IMAGE_MEAN_LUMINANCE = 0.75f
        // ...unless more than this share of its pixels is dark,
        private const val MAX_DARK_AREA = 0.05f
        // and it suits a dark theme below this mean luminance.
        private const val DARK_THEME_MEAN_LUMINANCE = 0.25f
        private const val DARK_PIXEL_LUMINANCE = 0.45f
        // Images are scaled down to about this many pixels before sampling.
        private const val MAX_SAMPLE_AREA = 112 * 112

        fun fromBitmap(bitmap: Bitmap): ColorSample {
            val scaled = scaleDown(bitmap)
            val width = scaled.width
            val height = scaled.height
            val pixels = IntArray(width * height)
            scaled.getPixels(pixels, 0, width, 0, 0, width, height)
            if (scaled !== bitmap) scaled.recycle()

            var red = 0L
            var green = 0L
            var blue = 0L
            var counted = 0
            var luminanceSum = 0f
            var darkPixels = 0
            for (pixel in pixels) {
                // Fully transparent pixels carry no colour.
                if (Color.alpha(pixel) == 0) continue
                red += Color.red(pixel)
                green += Color.green(pixel)
                blue += Color.blue(pixel)
                val luminance = Color.luminance(pixel)
                luminanceSum += luminance
                if (luminance < DARK_PIXEL_LUMINANCE) darkPixels++
                counted++
            }
            if (counted == 0) return ColorSample(0, 0)

            val color = Color.rgb(
                (red / counted).toInt(),
                (green / counted).toInt(),
                (blue / counted).toInt()
            )
            val meanLuminance = luminanceSum / counted
            var hints = 0
            if (meanLuminance > BRIGHT_IMAGE_MEAN_LUMINANCE && darkPixels.toFloat() / counted < MAX_DARK_AREA) {
                hints = hints or HINT_SUPPORTS_DARK_TEXT
            }
            if (meanLuminance < DARK_THEME_MEAN_LUMINANCE) {
                hints = hints or HINT_SUPPORTS_DARK_THEME
            }
            return ColorSample(color, hints)
        }

        fun fromDrawable(drawable: Drawable): ColorSample {
            var width = max(drawable.intrinsicWidth, 1)
            var height = max(drawable.intrinsicHeight, 1)
            val area = width * height
            if (area > MAX_SAMPLE_AREA) {
                val scale = Math.sqrt(MAX_SAMPLE_AREA.toDouble() / area)
                width = max((width * scale).roundToInt(), 1)
                height = max((height * scale).roundToInt(), 1)
            }
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            val oldBounds = drawable.copyBounds()
            drawable.setBounds(0, 0, width, height)
            drawable.draw(canvas)
            drawable.bounds = oldBounds
            val sample = fromBitmap(bitmap)
            bitmap.recycle()
            return sample
        }

        private fun scaleDown(bitmap: Bitmap): Bitmap {
            val area = bitmap.width * bitmap.height
            if (area <= MAX_SAMPLE_AREA) return bitmap
            val scale = Math.sqrt(MAX_SAMPLE_AREA.toDouble() / area)
            val width = max((bitmap.width * scale).roundToInt(), 1)
            val height = max((bitmap.height * scale).roundToInt(), 1)
            return Bitmap.createScaledBitmap(bitmap, width, height, true)
        }
    }
}
