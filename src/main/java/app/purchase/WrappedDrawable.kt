package app.purchase

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.graphics.drawable.DrawableWrapper

/**
 * Wraps a drawable, themes it with a context and draws it scaled about its centre, so an icon
 * can take less room than its bounds.
 */
class WrappedDrawable(drawable: Drawable) : DrawableWrapper(drawable) {

    private var scale = 1f

    /** Applies the context's theme to the wrapped drawable, for theme-dependent colours. */
    fun applyContext(context: Context) {
        if (canApplyTheme()) {
            applyTheme(context.theme)
        }
    }

    fun setScale(scale: Float) {
        this.scale = scale
        invalidateSelf()
    }

    override fun draw(canvas: Canvas) {
        val save = canvas.save()
        canvas.scale(scale, scale, bounds.exactCenterX(), bounds.exactCenterY())
        super.draw(canvas)
        canvas.restoreToCount(save)
    }
}
