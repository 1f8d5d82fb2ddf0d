package app

import android.content.Context

/** The size in whole pixels of the dimension resource [resId]. */
fun Context.getToggleDimen(resId: Int): Int = resources.getDimensionPixelSize(resId)
