package dralalio.launcher.util

object MathUtils {

    /**
     * Returns the interpolation between a domain between (min, max) to a value t
     */
    fun inverseLerp(min: Long, max: Long, t: Long): Float {
        // For example, min 10, max 20 and t 15 give 0.5. A t outside the range is not clamped.
        return if (max - min == 0L) {
            throw IllegalArgumentException("Can't reverse interpolate with domain size of 0")
        } else {
            (t - min).toFloat() / (max - min).toFloat()
        }
    }

    fun clamp(min: Float, value: Float, max: Float): Float {
        return Math.max(min, Math.min(value, max))
    }
}
