package app.purchase

/** Caps a value at an upper bound. */
object Clamp {
    @JvmStatic
    fun clamp(value: Int, max: Int): Int = if (value > max) max else value

    @JvmStatic
    fun clamp(value: Float, max: Float): Float = if (value > max) max else value
}
