/*
 * Holds a numeric error code and an ErrorDetail, with a message built from the code and the cause.
 * For example, code 3 with no cause gives "Error code 3: No message attached.", is retryable, and
 * is not success.
 */
package dralalio.launcher.util

import app.purchase.ErrorDetail

class PVException(val errorCode: Int,
                  val detail: ErrorDetail,
                  cause: Throwable?)
    : Exception("Error code $errorCode${if (cause == null || cause.message == null) ": No message attached." else ": ${cause.message}"}", cause) {

    val retryable = errorCode in arrayOf(7, 4, 2, 3, 9, 10)
    val success = errorCode == 0
}
