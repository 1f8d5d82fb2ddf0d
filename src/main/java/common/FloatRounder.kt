package common

import kotlin.math.roundToInt

/**
 * Rounds a measure to the nearest whole number (halves up).
 */
object FloatRounder {
    fun round(value: Float): Int = value.roundToInt()
}
