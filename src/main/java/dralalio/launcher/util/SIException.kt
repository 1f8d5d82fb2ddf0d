/*
 * Exception that passes an optional message and cause straight to Exception.
 */
package dralalio.launcher.util

class SIException(message: String?, cause: Throwable? = null)
    : Exception(message, cause)
