/*
 * Builds a square icon in layers from drawables that an icon pack names. The back layer fills the
 * square, the app icon is drawn scaled and centered with the mask cut out of it, and the front
 * layer is painted on top. Each layer is looked up once, at construction, by name in the
 * provider's package. A back or front layer that is unnamed or not found stays null and is
 * skipped. compose returns null when no layer exists or the bitmap cannot be allocated.
 */
package dralalio.launcher.icon

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import androidx.core.content.res.ResourcesCompat
import app.purchase.GrayscaleBitmapDrawable

/**
 * Composes an icon from an icon pack's back, mask and front layers around a scaled app icon.
 */
class IconPackBadgeComposer(
    private val provider: CustomIconProvider,
    private val size: Int,
) {
    private val scale: Float = provider.iconScale
    /**
     * For size 100 and scale 0.8 the icon spans 80 pixels and offsetX is 10, so it is drawn from
     * 10 to 90 on each axis.
     */
    private val scaledWidth: Float = size * scale
    private val scaledHeight: Float = size * scale
    private val offsetX: Float = (size - scaledWidth) / 2f
    private val offsetY: Float = (size - scaledHeight) / 2f

    private val resources: Resources = provider.resources

    /**
     * Bounds cover the whole square once here, so compose can draw it without setting them again.
     */
    private val backDrawable: Drawable? = provider.iconPackage?.loadDrawable()?.also { drawable ->
        drawable.setBounds(0, 0, size, size)
    }

    private val frontDrawable: Drawable? = provider.launcherPackage?.loadDrawable()?.also { drawable ->
        drawable.setBounds(0, 0, size, size)
    }

    private val maskBitmap: Bitmap? = provider.defaultIconName?.let { name ->
        BitmapFactory.decodeResource(resources, getResourceId(name))
    }

    /**
     * When true, compose does no drawing at all and returns null.
     */
    private val isEmpty: Boolean = backDrawable == null && maskBitmap == null && frontDrawable == null

    private fun String.loadDrawable(): Drawable? = try {
        ResourcesCompat.getDrawable(resources, getResourceId(this), null)
    } catch (_: Resources.NotFoundException) {
        null
    }

    /**
     * Names are looked up as drawables in the pack's own package.
     */
    private fun getResourceId(resId: String): Int = resources.getIdentifier(resId, "drawable", provider.packageName)

    /**
     * Draws the icon scaled into a new bitmap and cuts the mask out of it.
     */
    private fun renderIconWithMask(context: Context, fgDrawable: Drawable, width: Int, height: Int): Drawable {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas().apply {
            setBitmap(bitmap)
        }

        // Draw the icon
        val left = offsetX.toInt()
        val top = offsetY.toInt()
        val right = (offsetX + scaledWidth).toInt()
        val bottom = (offsetY + scaledHeight).toInt()
        fgDrawable.setBounds(left, top, right, bottom)
        fgDrawable.draw(canvas)

        // Apply the mask by drawing it with PorterDuff.Mode.DST_OUT
        if (maskBitmap != null) {
            val maskPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
            }
            // The mask is stretched to the full square, not to the scaled icon area, and without
            // filtering.
            val scaledMaskBitmap = Bitmap.createScaledBitmap(maskBitmap, width, height, false)
            // With DST_OUT, icon pixels under opaque mask pixels are cleared and the rest stay.
            canvas.drawBitmap(scaledMaskBitmap, 0f, 0f, maskPaint)
        }
        return BitmapDrawable(context.resources, bitmap)
    }

    fun compose(context: Context, fgDrawable: Drawable): Drawable? {
        if (isEmpty) return null

        val bitmap = try {
            Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        } catch (_: OutOfMemoryError) {
            return null
        }

        val canvas = Canvas(bitmap).apply {
            // Draw the back layer
            backDrawable?.draw(this)
        }

        val left = offsetX.toInt()
        val top = offsetY.toInt()
        val right = (offsetX + scaledWidth).toInt()
        val bottom = (offsetY + scaledHeight).toInt()
        fgDrawable.setBounds(left, top, right, bottom)

        // The masked icon is a separate full-size bitmap drawn over the back layer, so the mask
        // never removes back-layer pixels.
        renderIconWithMask(context, fgDrawable, size, size).apply {
            setBounds(0, 0, size, size)
            draw(canvas)
        }
        frontDrawable?.draw(canvas)

        return GrayscaleBitmapDrawable(bitmap)
    }
}
