package shared

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import dralalio.launcher.R
import dralalio.launcher.icon.IconPackPrefs

/**
 * The launcher's own icon drawables. IconDrawer gives each of them the icon shadow; all but
 * ResourceIconDrawable are drawn in the icon shape chosen in the settings (IconPackPrefs keeps
 * its path, in a 100 x 100 box).
 */
internal object IconShape {
    private val matrix = Matrix()

    /** The current icon shape scaled to [bounds]; a circle until a shape has been applied. */
    fun pathFor(bounds: Rect): Path {
        val shape = IconPackPrefs.getCachedShapePath()
            ?: Path().apply { addCircle(50f, 50f, 50f, Path.Direction.CW) }
        val path = Path()
        matrix.setScale(bounds.width() / 100f, bounds.height() / 100f)
        matrix.postTranslate(bounds.left.toFloat(), bounds.top.toFloat())
        shape.transform(matrix, path)
        return path
    }
}

/**
 * An icon in the icon shape: the shape filled with [color], and [inner] (if any) drawn centred
 * at [scale] of the size.
 */
open class PlainIconDrawable(
    private val inner: Drawable?,
    color: Int,
    private val scale: Float
) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }

    override fun draw(canvas: Canvas) {
        val b = bounds
        canvas.drawPath(IconShape.pathFor(b), paint)
        if (inner != null) {
            val insetX = (b.width() * (1f - scale) / 2f).toInt()
            val insetY = (b.height() * (1f - scale) / 2f).toInt()
            inner.setBounds(b.left + insetX, b.top + insetY, b.right - insetX, b.bottom - insetY)
            inner.draw(canvas)
        }
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        inner?.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}

/**
 * A legacy (non-adaptive) icon reshaped: it sits at [scale] on a backdrop of [color] in the icon
 * shape.
 */
class BackdropDrawable(
    context: Context,
    inner: Drawable,
    color: Int,
    scale: Float
) : PlainIconDrawable(inner, color, scale)

/**
 * The two layers of an adaptive icon, cut to the icon shape. As with the platform's adaptive
 * icons, each layer is 1.5 times the visible icon, so a quarter of the icon size spills over on
 * every side and is clipped away.
 */
class LayeredIconDrawable(
    private val background: Drawable?,
    private val foreground: Drawable?
) : Drawable() {
    private val layerBounds = Rect()

    override fun draw(canvas: Canvas) {
        val b = bounds
        val save = canvas.save()
        canvas.clipPath(IconShape.pathFor(b))
        val dx = b.width() / 4
        val dy = b.height() / 4
        layerBounds.set(b.left - dx, b.top - dy, b.right + dx, b.bottom + dy)
        background?.let { it.bounds = layerBounds; it.draw(canvas) }
        foreground?.let { it.bounds = layerBounds; it.draw(canvas) }
        canvas.restoreToCount(save)
    }

    override fun setAlpha(alpha: Int) {
        background?.alpha = alpha
        foreground?.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        background?.colorFilter = colorFilter
        foreground?.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}

/**
 * The dot of the built-in dots pack: the dot resource tinted with [color], half the icon size,
 * centred.
 */
class ResourceIconDrawable(context: Context, color: Int) : Drawable() {
    private val dot: Drawable = DrawableCompat.wrap(
        ContextCompat.getDrawable(context, R.drawable.ic_dots_icon_pack)!!.mutate()
    ).also { DrawableCompat.setTint(it, color) }

    override fun draw(canvas: Canvas) {
        val b = bounds
        val dx = b.width() / 4
        val dy = b.height() / 4
        dot.setBounds(b.left + dx, b.top + dy, b.right - dx, b.bottom - dy)
        dot.draw(canvas)
    }

    override fun setAlpha(alpha: Int) {
        dot.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        dot.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}

/** The dots pack: colours and the (empty) component map. */
object DotsColorPicker {
    /** The dot colour for an icon colour: [seed] (a see-through white) laid over [color]. */
    fun pick(seed: Int, color: Int): Int = androidx.core.graphics.ColorUtils.compositeColors(seed, color)
}

object DefaultIconPackInfo {
    /** The dots pack maps no component to a drawable: every app gets a dot of its own colour. */
    fun create(): Map<String, String> = emptyMap()
}
