/*
 * A one-argument function object that returns an empty string for any Int.
 */
package app.purchase

import kotlin.jvm.internal.Lambda

object EmptyStringLambda : Lambda<String>(1), Function1<Int, String> {

    override fun invoke(value: Int): String {
        return toEmpty(value)
    }

    fun toEmpty(it: Int) = ""
}
