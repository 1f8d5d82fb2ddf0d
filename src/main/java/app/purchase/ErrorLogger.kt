/*
 * Gathers failure reporting and user-facing error toasts. reportError wraps the throwable in a
 * RuntimeException with the optional message and records it with Firebase Crashlytics.
 * reportUnknownError, and the forms that forward to it, first show the generic error toast.
 */
package app.purchase

import android.content.Context
import android.widget.Toast
import dralalio.launcher.R
import dralalio.launcher.util.LauncherUtil
import com.google.firebase.crashlytics.FirebaseCrashlytics

object ErrorLogger {

    /**
     * Lets Java callers reach the singleton as a static property.
     */
    @JvmStatic
    val instance: ErrorLogger
        get() = this

    @JvmStatic
    @JvmOverloads
    fun reportError(e: Throwable, message: String? = null) {
        logException(e, message)

        try {
            // With a message, reportError(e, "sync") records RuntimeException("sync", e); without
            // one, RuntimeException(e).
            val ex = if (message != null) RuntimeException(message, e) else RuntimeException(e)
            FirebaseCrashlytics.getInstance().recordException(ex)
        } catch (logException: Exception) {
            val failure = "logging exception failed: ${logException.message}"
        }
    }

    fun showUnknownError(c: Context) {
        c.run { ErrorLogger.showToast(this, R.string.error_unknown) }
    }

    fun reportUnknownError(c: Context, e: Throwable, message: String? = null) {
        // The toast is shown before the failure is recorded.
        showToast(c, R.string.error_unknown)
        reportError(e, message)
    }

    /** The form DetailsAdapter calls: tell the user and record the failure. */
    fun reportError(c: Context, e: Throwable) = reportUnknownError(c, e)

    fun log(e: Throwable, message: String? = null) = logException(e, message)

    fun logException(e: Throwable, message: String? = null) {
        val text = "logException: message: $message cause: $e\nstackTrace: ${e.stackTrace.joinToString("\n")}"
    }

    fun showShortcutError(c: Context) {
        val defaultLauncher = LauncherUtil.isDefaultLauncher(c)
        // Default-launcher state picks the message: a short toast when this app is the default
        // launcher, a long one with a different string otherwise.
        if (defaultLauncher) {
            c.run { ErrorLogger.showToast(this, R.string.error_shortcut_not_available) }
        } else {
            val errorString = c.getString(R.string.error_shortcut_not_default)
            Toast.makeText(c, errorString, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * string is a resource id resolved through the given context.
     */
    fun showToast(c: Context, string: Int) = Toast.makeText(c, c.getString(string), Toast.LENGTH_SHORT).show()

    fun showAppNotAvailable(c: Context) {
        c.run { ErrorLogger.showToast(this, R.string.error_app_not_available) }
    }

    /**
     * Shows the same toast as an unavailable app.
     */
    fun showActivityNotFound(c: Context) = showAppNotAvailable(c)

    fun showError(c: Context, e: Throwable) = reportUnknownError(c, e)
}

/** Logs this failure ([ErrorLogger.logException]). */
fun Throwable.logException(message: String? = null) = ErrorLogger.logException(this, message)
