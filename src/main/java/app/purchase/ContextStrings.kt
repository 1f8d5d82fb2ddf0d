package app.purchase

import android.content.Context

/** Joins the string [firstRes] and [second] with the two-argument pattern [patternRes]. */
fun Context.concat(patternRes: Int, firstRes: Int, second: CharSequence): String =
    build(patternRes, firstRes, text2 = second)

/** [concat] under the name the feature rows use. */
fun Context.formatConcatenation(patternRes: Int, firstRes: Int, secondText: CharSequence): String =
    concat(patternRes, firstRes, secondText)

/** Joins two strings, given by id or as text, with the two-argument pattern [patternRes]. */
fun Context.build(
    patternRes: Int,
    firstRes: Int = 0,
    secondRes: Int = 0,
    text1: CharSequence = getText(firstRes),
    text2: CharSequence = getText(secondRes)
): String = getString(patternRes, text1, text2)

/** [build] under the name the plan sheet uses: a string id, or a text, in place of each part. */
object ResourceText {
    fun format(
        context: Context,
        patternRes: Int,
        firstRes: Int = 0,
        secondRes: Int = 0,
        firstText: CharSequence = context.getText(firstRes)
    ): String = context.build(patternRes, firstRes, secondRes, text1 = firstText)
}
