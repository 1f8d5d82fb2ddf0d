package app.purchase

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat

/** Reads colours and drawables from resources, across API levels. */
object ResourceHelper {
    @JvmStatic
    @ColorInt
    fun getColor(context: Context, @ColorRes id: Int): Int = ContextCompat.getColor(context, id)

    @JvmStatic
    fun getDrawable(context: Context, @DrawableRes id: Int): Drawable? = ContextCompat.getDrawable(context, id)
}

/** The colour of a colour resource, the form CalendarAdapter and AlphabetOnboardingDialog call. */
@ColorInt
fun Context.getColorCompat(@ColorRes id: Int): Int = ResourceHelper.getColor(this, id)
