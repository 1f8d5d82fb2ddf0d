package common

import android.content.Context
import app.purchase.ErrorLogger

/** Logs this error through the error logger. */
fun Throwable.logError() {
    ErrorLogger.logException(this)
}

/** Reports this error and tells the user something went wrong. */
fun Throwable.logError(context: Context) {
    ErrorLogger.reportUnknownError(context, this)
}

/** Reports this error and tells the user something went wrong (the form the pin-item screen calls). */
fun Throwable.reportError(context: Context) = logError(context)
