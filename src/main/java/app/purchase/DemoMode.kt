package app.purchase

/**
 * Demo mode for screenshots: while it is on, the clock shows a fixed time and a fixed text.
 * It is off unless turned on.
 */
object DemoMode {
    @JvmStatic
    var enabled: Boolean = false

    @JvmStatic
    fun useFixedTime(): Boolean = enabled

    @JvmStatic
    fun useFixedClockText(): Boolean = enabled
}
