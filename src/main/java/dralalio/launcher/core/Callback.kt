/*
 * Functional interface letting a lambda report that some work has finished.
 */
package dralalio.launcher.core

fun interface Callback {
    fun onFinished()
}
