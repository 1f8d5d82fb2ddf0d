/*
 * Holds a mutated copy of the drawable, so tinting it does not change other drawables from the
 * same resource, and caches the tint to skip repeat calls.
 */
package app.purchase

import android.content.Context
import android.graphics.drawable.Drawable

class ActionItem(drawable_in: Drawable) {
    constructor(context: Context, icon: Int) : this(context.getDrawable(icon)!!)

    private val drawable = drawable_in.mutate()
    private var tint = 0

    fun setTint(tint: Int) {
        if (this.tint != tint) {
            this.tint = tint
            drawable.setTint(tint)
        }
    }

    fun getDrawable(): Drawable {
        return drawable
    }
}
