package common

import android.graphics.drawable.Drawable
import androidx.vectordrawable.graphics.drawable.Animatable2Compat

/**
 * Told with the drawable when its animation has run to the end (a tutorial restarts it there).
 */
abstract class DrawableCallback : Animatable2Compat.AnimationCallback() {
    abstract fun onDrawableLoaded(drawable: Drawable)

    override fun onAnimationEnd(drawable: Drawable?) {
        if (drawable != null) onDrawableLoaded(drawable)
    }
}
