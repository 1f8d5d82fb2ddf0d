package common

/**
 * Debug-build policies, turned on by LauncherApplication when the build is debuggable.
 */
object DebugPolicies {

    class Options

    /** Turns on the coroutine debug mode, so coroutine names show in thread names and traces. */
    fun enable(options: Options) {
        System.setProperty(kotlinx.coroutines.DEBUG_PROPERTY_NAME, kotlinx.coroutines.DEBUG_PROPERTY_VALUE_ON)
    }
}
