/*
 * Open exception that records whether a failed server call may be retried. Its default message
 * embeds the cause's message, or "no cause message".
 */
package dralalio.launcher.util

open class ServerConnectionException(val retryable: Boolean, cause: Throwable? = null,
                                     message: String =
                                             "Server connection exception: ${cause?.message?:"no cause message"}")
    : Exception(message, cause)
