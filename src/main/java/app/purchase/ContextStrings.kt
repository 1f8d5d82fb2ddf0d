package app.purchase

import android.content.Context

/** Joins the string [firstRes] and [second] with the two-argument pattern [patternRes]. */
fun Context.concat(patternRes: Int, firstRes: Int, second: CharSequence): String =
    getString(patternRes, getString(firstRes), second)

/** [concat] under the name the feature rows use. */
fun Context.formatConcatenation(patternRes: Int, firstRes: Int, secondText: CharSequence): String =
    concat(patternRes, firstRes, secondText)
