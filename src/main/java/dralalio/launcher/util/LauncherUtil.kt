/*
 * Gathers launcher helpers that are independent of each other, and most of them talk directly to
 * Android system services. These include thread checks, vibration, clipboard and storage checks,
 * package lookups, and starting activities or pending intents. Other helpers render a widget's
 * RemoteViews into a bitmap, and two suspend helpers retry a block with exponential backoff. Most
 * of the helpers catch the failures they expect and turn them into a return value or an error
 * toast. The helpers share no state apart from the static LauncherApplication.isReady flag.
 */
package dralalio.launcher.util

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityOptions
import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetProviderInfo
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.LauncherApps
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.os.Bundle
import android.os.DeadObjectException
import android.os.Environment
import android.os.Looper
import android.os.Parcelable
import android.os.TransactionTooLargeException
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout
import android.widget.RemoteViews
import android.widget.Toast

import common.ErrorLogger
import common.logError
import common.withNewTaskFlags

import androidx.core.content.pm.PackageInfoCompat
import app.purchase.getScreenBounds
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.ui.FakeActivity
import dralalio.launcher.ui.HomeActivity

import java.util.Collections
import java.util.Comparator

import kotlinx.coroutines.delay

object LauncherUtil {
    /**
     * Turns a Collections.binarySearch result into an index: a hit is returned as is, and a miss
     * encoded as -(insertion point) - 1 is decoded, so -3 gives 2.
     */
    fun insertionPoint(i: Int): Int {
        return if (i < 0) -(i + 1) else i
    }

    /**
     * Throws IllegalStateException when called on the main looper's thread. Before
     * LauncherApplication.isReady is set, the check always passes.
     */
    fun assertBackgroundThread() {
        check(!LauncherApplication.isReady || !isMainThread(Looper.getMainLooper()))
    }

    /**
     * Mirror of assertBackgroundThread: once the application is ready, it throws unless the call
     * is on the main looper's thread.
     */
    fun assertMainThread() {
        check(!LauncherApplication.isReady || isMainThread(Looper.getMainLooper()))
    }

    private fun isMainThread(looper: Looper): Boolean {
        return Looper.myLooper() == looper
    }

    /**
     * Calls the hidden StatusBarManager.expandNotificationsPanel through reflection on the
     * "statusbar" service. Any failure is only printed, so the panel simply stays closed.
     */
    @SuppressLint("PrivateApi", "WrongConstant")
    fun expandNotificationPanel(context: Context) {
        try {
            val clazz = Class.forName("android.app.StatusBarManager")
            val method = clazz.getMethod("expandNotificationsPanel")
            method.invoke(context.getSystemService("statusbar"))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * True only for an ACTION_MAIN intent that has an explicit component, exactly one category
     * (LAUNCHER), no data and no extras; an empty extras bundle counts as no extras.
     */
    fun isPlainLauncherIntent(intent: Intent?): Boolean {
        if (intent == null) {
            return false
        }
        val component = intent.getComponent()
        val categories = intent.getCategories()
        val intentAction = intent.getAction()
        return intentAction == Intent.ACTION_MAIN && component != null && categories != null && categories.size == 1 && intent.hasCategory(
            Intent.CATEGORY_LAUNCHER
        ) && TextUtils.isEmpty(intent.getDataString())
                && run {
            val extras = intent.getExtras()
            extras == null || extras.keySet().isEmpty()
        }
    }

    /**
     * Returns true only when a vibration was requested. It returns false if the system settings
     * disable vibration or the device has no vibrator. The effect is chosen by API level: a
     * predefined click on 29+, a short waveform on 26+, and a plain 30 ms pulse before that.
     */
    fun vibrate(context: Context): Boolean {
        return if (!isVibrationEnabled(context)) {
            false
        } else {
            val v = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            if (!v.hasVibrator()) {
                false
            } else {
                if (SdkVersionFlags.isAtLeastApi29) {
                    v.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK))
                } else if (SdkVersionFlags.isAtLeastApi26) {
                    val pattern = longArrayOf(0, 10, 20, 30) // OFF/ON/OFF/ON...
                    // The repeat index -1 plays the waveform once without looping.
                    v.vibrate(VibrationEffect.createWaveform(pattern, -1))
                } else {
                    v.vibrate(30)
                }
                true
            }
        }
    }

    /**
     * The "vibrate_on" setting wins when it exists. Otherwise "haptic_feedback_enabled" decides,
     * and vibration counts as enabled when neither setting exists.
     */
    private fun isVibrationEnabled(context: Context): Boolean {
        val contentResolver = context.contentResolver
        val vibrateOn = getBooleanSetting(contentResolver, "vibrate_on")
        if (vibrateOn != null) {
            return vibrateOn
        }
        val hapticSetting = getBooleanSetting(contentResolver, "haptic_feedback_enabled")
        return hapticSetting ?: true
    }

    /**
     * Maps a System setting to 1 gives true and any other integer gives false, while a missing
     * setting gives null. That null lets the caller fall through to the next setting.
     */
    private fun getBooleanSetting(contentResolver: ContentResolver, name: String): Boolean? {
        return try {
            val value = Settings.System.getInt(contentResolver, name)
            value == 1
        } catch (e: Settings.SettingNotFoundException) {
            null
        }
    }

    fun startOwnLauncherWithFade(context: Context) {
        // The HOME intent is restricted to this package, so the launcher's own home activity opens
        // even if another launcher is the default.
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
            .setPackage(context.packageName)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // An enter animation of 0 means none, so only the outgoing screen fades out.
        context.startActivity(
            intent,
            ActivityOptions.makeCustomAnimation(
                context,
                0,
                android.R.anim.fade_out
            ).toBundle()
        )
    }

    /**
     * Resolves the HOME intent with no flags and compares the resolved package with this app's.
     * Any exception is logged and then treated as "is default".
     */
    fun isDefaultLauncher(context: Context): Boolean {
        val pm = context.packageManager
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        val info = pm.resolveActivity(intent, 0)
        return try {
            info != null && info.activityInfo != null && context.packageName == info.activityInfo.packageName
        } catch (e: Exception) {
            e.logError()
            true
        }
    }

    fun copyToClipboard(context: Context, text: CharSequence) {
        val clipboard =
            context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The same text is used as both the clip label and the clip content.
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text))
        Toast.makeText(context, R.string.dialog_debug_copied_text_confirmation, Toast.LENGTH_SHORT)
            .show()
    }

    /**
     * Checks whether the SD card is mounted.
     *
     * @param c used to check SD card
     * @return true if SD card is mounted
     */
    fun isSdCardMounted(c: Context): Boolean {
        // When the primary external storage is removable, its own state decides the result.
        // Otherwise the app's external dirs are searched for the first removable volume; null
        // entries, which stand for unavailable volumes, are skipped. Any exception ends in false.
        try {
            if (Environment.isExternalStorageRemovable()) {
                val state = Environment.getExternalStorageState()
                return Environment.MEDIA_MOUNTED == state
            } else {
                val files = c.getExternalFilesDirs(null)
                if (files != null) {
                    val file = files.firstOrNull { it != null && Environment.isExternalStorageRemovable(it) }
                    return if (file != null) {
                        val state = Environment.getExternalStorageState(file)
                        Environment.MEDIA_MOUNTED == state
                    } else {
                        false
                    }
                }
            }
        } catch (e: Exception) {
            e.logError()
        }
        return false
    }

    /**
     * Reads android.os.SystemProperties.get through reflection. A missing or empty property comes
     * back as "", while a reflection failure is logged and returns null.
     */
    private fun getSystemProperty(key: String): String? {
        return try {
            val clazz = Class.forName("android.os.SystemProperties")
            val method =
                clazz.getDeclaredMethod("get", String::class.java)
            val system = method.invoke(null, key) as String?
            if (system.isNullOrEmpty()) "" else system
        } catch (e: Exception) {
            ErrorLogger.logException(e)
            null
        }
    }

    private fun isHuawei(): Boolean {
        return Build.MANUFACTURER.equals("huawei", ignoreCase = true)
    }

    fun isEmui(): Boolean {
        // On a Huawei device, a non-empty EMUI version property means EMUI. A null result from a
        // failed lookup also counts as EMUI, but an empty property does not.
        return isHuawei() && (getSystemProperty("ro.build.version.emui")?.isNotEmpty() ?: true)
    }

    /**
     * Opens the system home-app settings, with the view's screen bounds and animation options when
     * a view is given. If the start throws, the error is shown and launchHomeScreen runs as a
     * fallback.
     */
    fun openHomeSettings(context: Context, v: View?) {
        val intent = Intent(Settings.ACTION_HOME_SETTINGS)
        intent.withNewTaskFlags()
        intent.setSourceBounds(if (v != null) v.getScreenBounds() else null)
        // The view-based options are used first, and context defaults are the fallback when the
        // view yields none.
        val options = ViewUtils.getViewOptions(v) ?: ViewUtils.getDefaultOptions(context)
        var success = false
        try {
            context.startActivity(intent, options)
            success = true
        } catch (e: ActivityNotFoundException) {
            ErrorLogger.showAppNotAvailable(context)
        } catch (e: Exception) {
            ErrorLogger.reportUnknownError(context, e)
        }
        if (!success) {
            launchHomeScreen(context)
        }
    }

    /**
     * Enables the FakeActivity component, starts a plain HOME intent, and then puts the component
     * back to its manifest default. DONT_KILL_APP keeps this process alive across both state
     * changes.
     */
    private fun launchHomeScreen(context: Context) {
        try {
            val pm = context.packageManager
            val componentName = ComponentName(context, FakeActivity::class.java)
            pm.setComponentEnabledSetting(
                componentName,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP
            )
            context.startActivity(
                Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_HOME)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            pm.setComponentEnabledSetting(
                componentName,
                PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                PackageManager.DONT_KILL_APP
            )
        } catch (ignored: ActivityNotFoundException) {
            ErrorLogger.showUnknownError(context)
        } catch (e: Exception) {
            ErrorLogger.showUnknownError(context)
            ErrorLogger.logException(e)
        }
    }

    /**
     * Always goes through the chooser. Because options are passed explicitly, a view with no
     * options sends null instead of startChooserActivity's default options.
     */
    fun startActivityFromView(context: Context, intent: Intent, v: View?) {
        startChooserActivity(context, intent, ViewUtils.getViewOptions(v))
    }

    /**
     * Expects list to be sorted by comparator, since binarySearch depends on that order. Each
     * entry of elements removes at most one matching item, and entries that are not found are
     * ignored.
     */
    fun <T> removeAllSorted(
        list: MutableList<T>,
        elements: List<T>,
        comparator: Comparator<in T>
    ) {
        for (element in elements) {
            val index = Collections.binarySearch(list, element, comparator)
            if (index >= 0) {
                list.removeAt(index)
            }
        }
    }

    /**
     * Uses no synchronization, so the value must only be read from one thread. Compare createLazy,
     * which uses Kotlin's default synchronized mode.
     */
    fun <T> lazyNone(initializer: () -> T): Lazy<T> {
        return lazy(LazyThreadSafetyMode.NONE, initializer)
    }

    fun renderWidgetPreview(
        launcherContext: LauncherContext, activity: Activity, widgetRemoteViews: RemoteViews, info: AppWidgetProviderInfo,
        previewSize: Int
    ): Bitmap? {
        // The layout size comes from WidgetSizer's preview size for this provider, not from the
        // requested previewSize.
        val widgetPreviewSize = launcherContext.widgetSizer.getPreviewSize(info)
        val widgetWidth = widgetPreviewSize.x
        val widgetHeight = widgetPreviewSize.y

        var view: View
        var viewWidth: Int
        var viewHeight: Int
        // Inflates the RemoteViews into a throwaway FrameLayout and lays it out at exactly the
        // sizer's width and height. Any failure while inflating or measuring gives null.
        try {
            view = widgetRemoteViews.apply(activity, FrameLayout(activity))
            view.measure(
                View.MeasureSpec.makeMeasureSpec(widgetWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(widgetHeight, View.MeasureSpec.EXACTLY)
            )
            viewWidth = view.measuredWidth
            viewHeight = view.measuredHeight
            view.layout(0, 0, viewWidth, viewHeight)
        } catch (e: Exception) {
            return null
        }
        // scale down to the requested width only if it is smaller than the measured one
        val scale: Float
        // For example, a 400x300 view with previewSize 200 gets scale 0.5 and a 200x150 bitmap. A
        // previewSize of 0, or one at least as wide as the view, keeps scale 1.
        if (1 <= previewSize && viewWidth - 1 >= previewSize) {
            scale = previewSize.toFloat() / viewWidth
            viewWidth = previewSize
            viewHeight = (viewHeight * scale).toInt()
        } else {
            scale = 1f
        }
        val bitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // The canvas scale shrinks the full-size drawing so that it fits the smaller bitmap.
        canvas.scale(scale, scale)
        view.draw(canvas)
        // Detaches the bitmap from the canvas before returning it.
        canvas.setBitmap(null)
        return bitmap
    }

    /**
     * Returns false for a null or cancelled PendingIntent. On API 23+, it sends with the fill-in
     * intent and the view's options. On older APIs, both intent and v are ignored.
     */
    fun trySendPendingIntent(
        context: Context,
        v: View?,
        pendingIntent: PendingIntent?,
        intent: Intent? = null
    ): Boolean {
        if (pendingIntent == null) {
            return false
        }
        return try {
            if (SdkVersionFlags.isAtLeastApi23) {
                pendingIntent.send(context, 0, intent, null, null, null, ViewUtils.getViewOptions(v))
            } else {
                pendingIntent.send()
            }
            true
        } catch (ignored: PendingIntent.CanceledException) {
            false
        }
    }

    /**
     * Matches by substring, so the component is enabled if either its full or its short flattened
     * name appears anywhere in the Secure setting value. A missing setting gives false.
     */
    fun isComponentEnabledInSecureSetting(context: Context, clazz: Class<*>, setting: String): Boolean {
        val value = Settings.Secure.getString(context.contentResolver, setting)
        if (value != null) {
            val name = ComponentName(context, clazz)
            if (value.contains(name.flattenToString()) || value.contains(name.flattenToShortString())) {
                return true
            }
        }
        return false
    }

    /**
     * Returns 0 when the package is not installed.
     */
    fun getPackageVersionCode(pm: PackageManager, packageName: String): Long {
        try {
            val pi = pm.getPackageInfo(packageName, 0)
            return PackageInfoCompat.getLongVersionCode(pi)
        } catch (e: PackageManager.NameNotFoundException) {
            return 0
        }
    }

    /**
     * Returns null when the package is not installed.
     */
    fun getApplicationInfoOrNull(pm: PackageManager, packageName: String): ApplicationInfo? {
        return try {
            val pi = pm.getPackageInfo(packageName, 0)
            pi.applicationInfo
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
    }

    /** A value built on first use, once. */
    fun <T> createLazy(initializer: () -> T): Lazy<T> = lazy(initializer)

    /** Starts [intent] in its own task; a missing activity shows the "app not available" toast. */
    fun startActivitySafely(context: Context, intent: Intent) {
        // The intent is copied, so the caller's intent keeps its flags. Only
        // ActivityNotFoundException is handled; other exceptions reach the caller.
        try {
            context.startActivity(Intent(intent).withNewTaskFlags(false))
        } catch (e: ActivityNotFoundException) {
            ErrorLogger.showAppNotAvailable(context)
        }
    }

    fun startChooserActivity(
        context: Context, intent: Intent,
        options: Bundle? = ViewUtils.getDefaultOptions(context),
        newTask: Boolean = true
    ) {
        try {
            // The chooser title is null. Only ActivityNotFoundException is caught, and it shows
            // the generic error.
            val i = Intent.createChooser(intent, null)
            i.withNewTaskFlags(newTask)
            context.startActivity(i, options)
        } catch (e: ActivityNotFoundException) {
            ErrorLogger.showUnknownError(context)
        }
    }

    /**
     * Behaves like trySendPendingIntent but takes its arguments in a different order: the options
     * come from v on API 23+, and cancellation gives false.
     */
    fun sendPendingIntent(context: Context, pendingIntent: PendingIntent?, intent: Intent?, v: View?): Boolean {
        if (pendingIntent == null) {
            return false
        }
        if (SdkVersionFlags.isAtLeastApi23) {
            try {
                pendingIntent.send(context, 0, intent, null, null, null, ViewUtils.getViewOptions(v))
            } catch (e: PendingIntent.CanceledException) {
                return false
            }
        } else {
            try {
                pendingIntent.send()
            } catch (e: PendingIntent.CanceledException) {
                return false
            }
        }
        return true
    }

    /**
     * A missing extra also returns true; only an extra of the wrong type returns false.
     */
    fun isExtraInstanceOf(intent: Intent, name: String, clazz: Class<*>): Boolean {
        val extra: Parcelable? = intent.getParcelableExtra(name)
        return extra == null || clazz.isInstance(extra)
    }

    /**
     * Inspects only the direct cause, not e itself or deeper causes.
     */
    fun isBinderFailure(e: Exception): Boolean {
        val cause = e.cause
        return cause is TransactionTooLargeException || cause is DeadObjectException
    }

    /**
     * Only -1 is rejected, with an EntityException; every other value, including other negatives,
     * is returned unchanged.
     */
    fun validateSerialNumber(serialNumber: Long): Long {
        if (serialNumber == -1L) {
            throw EntityException("serial number invalid")
        }
        return serialNumber
    }

    fun restartApp(context: Context) {
        val alarm = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager?
        if (alarm != null) {
            // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the same request code,
            // so only one restart is pending.
            val pi = PendingIntent.getActivity(
                context, 15476,
                Intent(context, HomeActivity::class.java),
                PendingIntent.FLAG_CANCEL_CURRENT
            )
            // The indexed assignment is AlarmManager.set(type, triggerAt, operation). It schedules
            // HomeActivity about 100 ms from now, and then System.exit ends the process.
            alarm[AlarmManager.RTC, System.currentTimeMillis() + 100] = pi
            System.exit(0)
        } else {
            ErrorLogger.showUnknownError(context)
        }
    }

    fun getPinItemRequest(intent: Intent): LauncherApps.PinItemRequest? {
        val extra = intent.getParcelableExtra<Parcelable?>(LauncherApps.EXTRA_PIN_ITEM_REQUEST)
        // Any extra that is not a PinItemRequest, including a missing one, yields null.
        return extra as? LauncherApps.PinItemRequest
    }

    /**
     * Reads the "appWidgetPreview" entry from the request's extras. It returns null when the
     * extras, the entry, or a RemoteViews value is missing.
     */
    fun getPreviewRemoteViews(request: LauncherApps.PinItemRequest): RemoteViews? {
        val extras = request.extras
        var r: RemoteViews? = null
        if (extras != null) {
            val preview = extras.get("appWidgetPreview")
            if (preview is RemoteViews) {
                r = preview
            }
        }
        return r
    }

    /**
     * Runs [block] up to [maxAttempts] times with exponential backoff, as long as [shouldRetry] allows it.
     */
    suspend fun <T> retryExponentialBackoff(
        maxAttempts: Int,
        initialDelay: Long,
        maxDelay: Long,
        shouldRetry: (Exception) -> Boolean,
        block: suspend (attempt: Int) -> T?
    ): T? {
        // For example, with initialDelay 500 and maxDelay 2000, the waits between attempts are
        // 500, 1000, 2000, 2000 and so on.
        var delayMillis = initialDelay

        // Runs the first maxAttempts-1 attempts. The first success returns at once, and an
        // exception that shouldRetry rejects ends with null and no further attempts.
        repeat(maxAttempts - 1) { attempt ->
            try {
                return block(attempt)
            } catch (e: Exception) {
                if (!shouldRetry(e)) {
                    return null
                }
                delay(delayMillis)
                delayMillis = (delayMillis * 2.0).toLong().coerceAtMost(maxDelay)
            }
        }

        // last try
        try {
            // The final attempt's index is maxAttempts-1. If it throws, shouldRetry is still
            // called but its answer is not used, and the result is null. With maxAttempts 1, this
            // is the only attempt.
            return block(maxAttempts - 1)
        } catch (e: Exception) {
            shouldRetry(e)
        }

        return null
    }

    /**
     * Runs [block] up to [maxAttempts] times with exponential backoff, retrying while it throws [BRException].
     */
    suspend fun <T> retryBillingOperation(
        maxAttempts: Int = Int.MAX_VALUE,
        initialDelayMillis: Long = 500L,
        maxDelayMillis: Long = 64000L,
        block: suspend (attempt: Int) -> T,
    ) {
        // Only BRException triggers a retry; any other exception propagates at once. With the
        // Int.MAX_VALUE default, retries continue until block succeeds, with the delay doubling
        // from 500 ms up to a 64 s cap.
        var delayMillis = initialDelayMillis
        repeat(maxAttempts - 1) { attempt ->
            try {
                block(attempt)
                return
            } catch (e: BRException) {
                delay(delayMillis)
                delayMillis = (delayMillis * 2.0).toLong().coerceAtMost(maxDelayMillis)
            }
        }
        // last try
        try {
            // A BRException on this final attempt is swallowed, so the caller cannot tell a final
            // failure from success.
            block(maxAttempts - 1)
        } catch (ignored: BRException) {
        }
    }

}

/** The widget sizer of the launcher's context, under the name renderWidgetPreview reads it by. */
private val LauncherContext.widgetSizer: WidgetSizer
    get() = WidgetSizer(context)
