/*
 * Stateless helpers shared by the app: configuring a StrictMode VM policy, preparing launch and
 * settings intents, passing errors on to ErrorLogger, formatting billing purchases and results for
 * logs, picking a place name from a geocoded Address, and doing Julian-day and time-of-day
 * arithmetic on a Calendar. The intent, builder and calendar helpers change the object they are
 * given in place, and most of them return that same object for chaining. The methods are
 * independent except that getLocalityName falls back to getFirstAddressLine and purchaseToString
 * uses truncate.
 */
package app.purchase

import android.appwidget.AppWidgetProviderInfo
import android.content.Context
import android.content.Intent
import android.location.Address
import android.os.Bundle
import android.os.StrictMode
import dralalio.launcher.util.SdkVersionFlags
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import java.util.Calendar

/**
 * Miscellaneous helper methods used by the various classes.
 */
object AppUtils {
    fun applyStrictPolicy(builder: StrictMode.VmPolicy.Builder): StrictMode.VmPolicy.Builder {
        builder.detectLeakedSqlLiteObjects()
        builder.detectActivityLeaks()
        builder.detectLeakedClosableObjects()
        builder.detectLeakedRegistrationObjects()
        builder.detectFileUriExposure()
        // The checks below exist only from API 23, 26 and 29, so each one is enabled only when the
        // matching SdkVersionFlags value holds.
        if (SdkVersionFlags.isAtLeastApi23) builder.detectCleartextNetwork()
        if (SdkVersionFlags.isAtLeastApi26) builder.detectContentUriWithoutPermission()
        if (SdkVersionFlags.isAtLeastApi29) builder.detectCredentialProtectedWhileLocked()
        return builder
    }

    fun withNewTaskFlags(intent: Intent, taskOnHome: Boolean = true): Intent {
        // With NEW_TASK together with CLEAR_TASK, the target starts as the root of a fresh task
        // and any activities already in that task are removed.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or
            Intent.FLAG_ACTIVITY_CLEAR_TASK)
        if (taskOnHome) {
            // TASK_ON_HOME makes Back from the root of the new task go to the home screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME)
        }
        return intent
    }

    fun logError(error: Throwable, message: String? = null) {
        ErrorLogger.logException(error, message)
    }

    fun reportError(error: Throwable, ctx: Context, message: String? = null) {
        ErrorLogger.reportUnknownError(ctx, error, message)
    }

    fun purchaseToString(purchase: Purchase): String {
        // The purchase token is cut to 10 characters plus "...", so the full token is never
        // written into the resulting text.
        return "Purchase(purchaseToken='" + truncate(
            purchase.purchaseToken, 10) + "', sku='" + purchase.skus + "', " +
            "purchaseTime=" + purchase.purchaseTime + ", orderId='" + purchase.orderId +
            "', isAcknowledged='" + purchase.isAcknowledged + "', " +
            "isAutoRenewing='" + purchase.isAutoRenewing + "', " +
            "purchaseState='" + purchase.purchaseState + "'"
    }

    /**
     * Apply fragment arguments to a settings intent.
     */
    fun putFragmentArgs(intent: Intent, args: String?): Intent {
        val fragmentArgs = Bundle()
        // The same args string is put both directly on the intent and inside a nested bundle under
        // the show-fragment-args key.
        fragmentArgs.putString(":settings:fragment_args_key", args)
        intent.putExtra(":settings:fragment_args_key", args)
        intent.putExtra(":settings:show_fragment_args", fragmentArgs)
        return intent
    }

    fun getFirstAddressLine(locationInfo: Address): String? {
        // Index 0 is the first address line, which is null when the Address has no lines.
        return locationInfo.getAddressLine(0)
    }

    /**
     * Convert a calendar object to the corresponding Julian day number.
     */
    fun toJulianDay(calendar: Calendar): Int {
        val y = calendar[Calendar.YEAR]
        val m = calendar[Calendar.MONTH] + 1
        val d = calendar[Calendar.DAY_OF_MONTH]
        // Integer division truncates toward zero, so a is -1 for January and February (for example
        // (1 - 14) / 12 = -1) and 0 for March onward (for example (3 - 14) / 12 = 0).
        val a = (-14 + m) / 12
        // For 2000-01-01, with y=2000, m=1, d=1 and a=-1: 9933339/4=2483334, 4037/12=336,
        // 3*68/4=51, and 2483334+336-51+1-32075 gives 2451545.
        return (1461 * (y + 4800 + a)) / 4 + (367 * (m - 2 - 12 * a)) / 12 -
            3 * ((y + 4900 + a) / 100) / 4 + d - 32075
    }

    fun describeBillingResult(result: BillingResult): String {
        // A null debug message is replaced by a fixed phrase, so the result always has text after
        // the colon.
        return "Billing code " + result.responseCode +
            ": " + (result.debugMessage ?: "no message provided")
    }

    /**
     * Check if the widget provider asks to be hidden from the widget picker.
     */
    fun isHiddenFromPicker(info: AppWidgetProviderInfo): Boolean {
        // Before API 28 this always returns false. On newer versions the flag must be set in the
        // widgetFeatures bitmask.
        return SdkVersionFlags.isAtLeastApi28 &&
            info.widgetFeatures and AppWidgetProviderInfo.WIDGET_FEATURE_HIDE_FROM_PICKER ==
            AppWidgetProviderInfo.WIDGET_FEATURE_HIDE_FROM_PICKER
    }

    fun getLocalityName(locationInfo: Address): String? {
        // Candidates are tried from the most local place name to the broadest, and the first
        // address line is used only when every named field is null.
        return (locationInfo.locality ?: locationInfo.subLocality ?:
            locationInfo.featureName ?: locationInfo.thoroughfare ?:
            locationInfo.subAdminArea ?: locationInfo.adminArea ?:
            getFirstAddressLine(locationInfo))
    }

    fun toComponentNames(apps: List<AppInfo>): ArrayList<String> {
        // Entries that are not AppInfoShortcut are dropped rather than mapped.
        return apps.mapNotNullTo(ArrayList()) { (it as? AppInfoShortcut)?.appInfo?.component?.flattenToShortString() }
    }

    /**
     * Clear time.
     *
     * @param calendar the calendar data structure
     */
    fun clearTimeOfDay(calendar: Calendar) {
        // Only the time fields are reset, so the date and time zone stay the same and the calendar
        // ends at midnight at the start of its day.
        calendar[Calendar.HOUR_OF_DAY] = 0
        calendar[Calendar.MINUTE] = 0
        calendar[Calendar.SECOND] = 0
        calendar[Calendar.MILLISECOND] = 0
    }

    /** Clears the minutes, seconds and milliseconds, leaving the start of the calendar's hour. */
    fun truncateToHour(calendar: Calendar) {
        calendar[Calendar.MINUTE] = 0
        calendar[Calendar.SECOND] = 0
        calendar[Calendar.MILLISECOND] = 0
    }

    /** [text] cut to its first [limit] characters, with "..." added when something was cut. */
    private fun truncate(text: String, limit: Int): String =
        if (text.length > limit) text.substring(0, limit) + "..." else text
}
