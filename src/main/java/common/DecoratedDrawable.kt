package common

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.graphics.drawable.DrawableCompat
import shared.PlainIconDrawable

/**
 * A glyph made into an icon: [drawable] (tinted with [tint] when one is given) centred at
 * [backSize] of the size on a backdrop of [backTint] in the icon shape.
 */
class DecoratedDrawable(
    context: Context,
    drawable: Drawable?,
    backTint: Int,
    tint: Int? = null,
    backSize: Float = 0.5f
) : PlainIconDrawable(
    drawable?.let { d -> if (tint == null) d else DrawableCompat.wrap(d.mutate()).also { DrawableCompat.setTint(it, tint) } },
    backTint,
    backSize
)
