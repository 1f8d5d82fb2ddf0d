package app.purchase

/**
 * Demo mode for screenshots: while it is on, the clock shows a fixed time and a fixed text.
 * It is off unless turned on.
 */
object DemoMode {
    @JvmStatic
    var enabled: Boolean = false

    /** Turns demo mode on (the secret "demo" command). */
    @JvmStatic
    fun start() {
        enabled = true
    }

    @JvmStatic
    fun useFixedTime(): Boolean = enabled

    @JvmStatic
    fun useFixedClockText(): Boolean = enabled
}
