/*
 * Turns a colour resource id into a packed ARGB int through ContextCompat, using the given
 * context.
 */
package common

import android.content.Context
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

/** Reads a colour resource. */
object ColorUtils {
    /**
     * With JvmStatic, Java callers can write ColorUtils.getColor(...) directly instead of going
     * through INSTANCE.
     */
    @JvmStatic
    @ColorInt
    fun getColor(context: Context, @ColorRes id: Int): Int = ContextCompat.getColor(context, id)
}
