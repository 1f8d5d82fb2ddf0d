/*
 * Range helpers for Int, Long and Float that clamp values and build progressions.
 */
package app.purchase

fun coerceAtLeast(value: Int, minimumValue: Int): Int = if (value < minimumValue) minimumValue else value

fun coerceAtMost(value: Float, maximumValue: Float): Float {
    return if (value > maximumValue) maximumValue else value
}

fun coerceAtLeast(value: Float, minimumValue: Float): Float {
    return if (value < minimumValue) minimumValue else value
}

fun coerceIn(value: Float, minimumValue: Float, maximumValue: Float): Float {
    // An empty range, where the minimum exceeds the maximum, is rejected before any comparison.
    if (minimumValue > maximumValue) throw IllegalArgumentException("Cannot coerce value to an empty range: maximum $maximumValue is less than minimum $minimumValue.")
    if (value < minimumValue) return minimumValue
    if (value > maximumValue) return maximumValue
    return value
}

fun coerceAtMost(value: Int, maximumValue: Int): Int = if (value > maximumValue) maximumValue else value

infix fun Int.until(to: Int): IntRange {
    // For Int.MIN_VALUE, to minus 1 would overflow, so an empty range is returned instead; 3 until
    // 5 gives 3..4.
    if (to <= Integer.MIN_VALUE) return IntRange.EMPTY
    return IntRange(this, to - 1)
}

fun coerceAtLeast(value: Long, minimumValue: Long): Long = if (value < minimumValue) minimumValue else value

fun coerceAtMost(value: Long, maximumValue: Long): Long = if (value > maximumValue) maximumValue else value

infix fun IntProgression.step(step: Int): IntProgression {
    // checkStepIsPositive is given whether the new step is above zero.
    checkStepIsPositive(step > 0, step)
    // The sign follows the receiver's direction, so (5 downTo 1) step 2 yields 5, 3, 1.
    return IntProgression.fromClosedRange(first, last, if (this.step <= 0) -step else step)
}

fun coerceIn(value: Int, minimumValue: Int, maximumValue: Int): Int {
    if (minimumValue > maximumValue) throw IllegalArgumentException("Cannot coerce value to an empty range: maximum $maximumValue is less than minimum $minimumValue.")
    if (value < minimumValue) return minimumValue
    if (value > maximumValue) return maximumValue
    return value
}

infix fun Int.downTo(to: Int): IntProgression {
    // Counts down by 1, so 3 downTo 1 gives 3, 2, 1, and an empty progression results when to
    // exceeds this.
    return IntProgression.fromClosedRange(this, to, -1)
}
