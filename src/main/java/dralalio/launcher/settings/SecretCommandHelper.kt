/*
 * Parses a typed secret command and runs the matching launcher action, reporting whether it was
 * recognised. runCommand lowercases the text with the root locale and strips all whitespace. It
 * then sends codes containing a dot to the resize parser and all others to a fixed-word lookup.
 * Both return true only for a command they handled, and runCommand then shows a short toast. The
 * private extensions below the class adapt LauncherRoot to the names the commands use, such as a
 * per-root LayoutSettings cache kept in a weak map and a rate action that needs a shown activity.
 */
package dralalio.launcher.settings

import android.content.Context
import android.os.Handler
import android.view.View
import android.widget.Toast
import dralalio.launcher.R
import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.savesystem.SimilarLettersPreferenceKey
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.util.DialogUtil
import dralalio.launcher.util.IconUploader
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.ScreenshotSaver
import dralalio.launcher.widget.LauncherWidgetItem
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.installations.InstallationTokenResult
import app.purchase.AppContextHolder
import app.purchase.DemoMode
import app.purchase.HomeScreenController
import common.ErrorLogger
import common.OnboardingDialog
import common.PurchaseSource
import app.purchase.ReinitItemInfoTask
import app.purchase.UsageStatsDialogFactory
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import dralalio.launcher.icon.IconPackPrefs

/**
 * Holds the activity used for toasts, dialogs and views, and the root whose managers the commands
 * call; it keeps no state of its own.
 */
class SecretCommandHelper(private val activity: HomeActivity, private val launcher: LauncherRoot) {

    companion object

    /**
     * Returns true only when a command ran. For example, "Resize . 4 . 2" becomes "resize.4.2" and
     * goes to runResizeCommand, while "Round Icons" becomes "roundicons". Unknown text returns
     * false with no toast.
     */
    fun runCommand(name: String): Boolean {
        val lowerCase = name.lowercase(Locale.ROOT)
        // Removing every whitespace run means spaces anywhere in the typed text are ignored, so
        // "dump usage" and "dumpusage" reach the same branch.
        val secretCode = Regex("\\s+").replace(lowerCase, "")
        // Commands with parameters are separated by dots
        val commandSuccessful = if (secretCode.contains(".")) runResizeCommand(secretCode) else runSimpleCommand(secretCode)
        if (commandSuccessful) {
            // The toast appears only on success, so an unknown or malformed code gives no
            // feedback.
            Toast.makeText(activity, "\ud83d\udca1", Toast.LENGTH_SHORT).show()
        }
        return commandSuccessful
    }

    /**
     * Splits on dots, and the first part picks resize or resizex. A dotted code whose first part
     * is neither returns false, even if its text would match a simple command.
     */
    private fun runResizeCommand(secretCode: String): Boolean {
        val instructions = secretCode.split('.')
        when (instructions[0]) {
            "resize" -> {
                // resize needs exactly a width and a height: "resize.4.2" passes, while "resize.4"
                // or "resize.4.2.1" returns false before anything is written.
                if (instructions.size != 3) {
                    return false
                }
                // Both numbers are parsed before any state changes, so "resize.4.x" leaves the
                // settings and the widget untouched.
                val w = instructions[1].toIntOrNull() ?: return false
                val h = instructions[2].toIntOrNull() ?: return false
                // The width goes into the root's cached LayoutSettings and is stored at once by
                // persist; without persist it would exist only in memory.
                launcher.layoutSettings.setWidgetWidth(w)
                launcher.layoutSettings.persist()
                // Only the height goes to the selected widget. If no LauncherWidgetItem is
                // selected, the stored width still changes and the command still returns true.
                val widgetBundle = launcher.widgets.container.selectedItem
                if (widgetBundle is LauncherWidgetItem) {
                    widgetBundle.setSpanY(h)
                    // The reload is launched on the main dispatcher, so the widget is rebuilt on
                    // the UI thread after its span has changed.
                    launcher.launch(Dispatchers.Main) {
                        widgetBundle.reload()
                    }
                }
                launcher.homeScreen.refresh()
                return true
            }
            "resizex" -> {
                // resizex takes a column span and an optional flag. "resizex.3" clears left
                // alignment and "resizex.3.l" sets it; any third part other than "l" also counts
                // as not left.
                if (instructions.size !in 2..3) {
                    return false
                }
                val l = instructions.size == 3 && instructions[2] == "l"
                // Unlike resize, this branch writes nothing to preferences. It only changes the
                // selected widget's horizontal span and alignment.
                val w = instructions[1].toIntOrNull() ?: return false
                val widgetBundle = launcher.widgets.container.selectedItem
                if (widgetBundle is LauncherWidgetItem) {
                    widgetBundle.setSpanX(w)
                    widgetBundle.setAlignedLeft(l)
                    launcher.launch(Dispatchers.Main) {
                        widgetBundle.reload()
                    }
                }
                launcher.homeScreen.refresh()
                return true
            }
        }
        return false
    }

    /**
     * Matches the whole whitespace-free code against fixed words, and several words share one
     * action; for example, "order", "receipts" and "purchase" all open the orders view. Returns
     * false when nothing matches.
     */
    private fun runSimpleCommand(secretCode: String): Boolean {
        when (secretCode) {
            "2020" -> {
                launcher.homeScreen.refresh()
                UsageStatsDialogFactory(launcher).showUsageStatsDialog()
                return true
            }
            "demo" -> {
                // Demo mode starts before the refresh, so the home items rebind with it on.
                launcher.demoMode.start()
                launcher.homeScreen.refresh()
                return true
            }
            "ba" -> {
                // The task is created and not kept; nothing here waits for it.
                ReinitItemInfoTask(launcher, ReinitItemInfoTask.ReinitType.APP_ALL_PROPERTIES)
                return true
            }
            "reiniticons" -> {
                ReinitItemInfoTask(launcher, ReinitItemInfoTask.ReinitType.ALL_ICONS)
                launcher.homeScreen.refresh()
                return true
            }
            "purchases" -> {
                launcher.purchaseManager.showOrders(activity)
                return true
            }
            "order" -> {
                launcher.purchaseManager.showOrders(activity)
                return true
            }
            "orders" -> {
                launcher.purchaseManager.showOrders(activity)
                return true
            }
            "ordernumber" -> {
                launcher.purchaseManager.showOrders(activity)
                return true
            }
            "ordernumbers" -> {
                launcher.purchaseManager.showOrders(activity)
                return true
            }
            "receipt" -> {
                launcher.purchaseManager.showOrders(activity)
                return true
            }
            "receipts" -> {
                launcher.purchaseManager.showOrders(activity)
                return true
            }
            "ibims1toolbar" -> {
                // Resets the settings first and then marks them active, so they end up active
                // after the reset.
                launcher.settings.reset()
                launcher.settings.setActive(true)
                return true
            }
            "ignoreinvalidpurchases" -> {
                // The two ignore commands differ only in the flag passed to ignorePurchases: true
                // here, false for ignoreallpurchases.
                launcher.purchaseManager.ignorePurchases(true)
                return true
            }
            "ignoreallpurchases" -> {
                launcher.purchaseManager.ignorePurchases(false)
                return true
            }
            "pro0" -> {
                // Resets the pro state first, then asks for purchases again, passing null and an
                // unknown source.
                launcher.purchaseManager.resetPro()
                launcher.purchaseManager.updatePurchases(null, PurchaseSource.UNKNOWN)
                return true
            }
            "folder" -> {
                return false
            }
            "dumpne" -> {
                launcher.notificationCenter.dump()
                launcher.homeScreen.refresh()
                return true
            }
            "notification" -> {
                launcher.notificationCenter.openSettings()
                launcher.homeScreen.refresh()
                return true
            }
            "notifications" -> {
                launcher.notificationCenter.openSettings()
                launcher.homeScreen.refresh()
                return true
            }
            "reinitnotifications" -> {
                // reinit reports failure as false, and the generic error is then shown with the
                // application context. The home screen is refreshed either way.
                if (!launcher.notificationCenter.reinit()) {
                    ErrorLogger.showUnknownError(launcher.appContext)
                }
                launcher.homeScreen.refresh()
                return true
            }
            "usagedump" -> {
                DialogUtil.showUsageDump(launcher)
                return true
            }
            "dumpusage" -> {
                DialogUtil.showUsageDump(launcher)
                return true
            }
            "bundlecharacters" -> {
                // Reads the current flag, which defaults to true when it has never been written.
                // When it is true, the command only shows the removal message and returns, leaving
                // the flag as it is. When it is false, the command shows the enabled text and,
                // after 2000 ms, writes true and restarts the app.
                val oldPreference = launcher.sharedPreferences.getBoolean(SimilarLettersPreferenceKey.key, true)
                val toastText = if (oldPreference) activity.getString(R.string.secret_command_removed) else "Character bundling enabled"
                Toast.makeText(activity, toastText, Toast.LENGTH_SHORT).show()
                if (oldPreference) {
                    return true
                }
                // Handler() binds to the calling thread's looper, so the delayed write and restart
                // run on that thread.
                Handler().postDelayed({
                    val editor = launcher.sharedPreferences.edit()
                    editor.putBoolean(SimilarLettersPreferenceKey.key, !oldPreference)
                    // commit writes synchronously, so the new value is stored before restartApp
                    // runs.
                    editor.commit()
                    LauncherUtil.restartApp(activity)
                }, 2000)
                return true
            }
            "roundicons", "roundicon" -> {
                // Flips the round-icon flag by writing the opposite of the current value straight
                // to the preference key, then rebuilds the app icons so they pick up the new
                // value.
                val oldPreference = launcher.iconSettings.useRoundIcons
                val editor = launcher.sharedPreferences.edit()
                editor.putBoolean("dralalio.launcher.key.USE_ROUND_ICONS", !oldPreference)
                editor.commit()
                ReinitItemInfoTask(launcher, ReinitItemInfoTask.ReinitType.APP_ICONS)
                launcher.homeScreen.refresh()
                return true
            }
            "rate" -> {
                // Passes the root's current activity, which may be null.
                AppContextHolder.showRateDialog(launcher.currentActivity)
                return true
            }
            "onboarding" -> {
                OnboardingDialog(launcher, true)
                return true
            }
            "uploadicons" -> {
                IconUploader.upload(activity, true)
                return true
            }
            "legacyshortcuts" -> {
                launcher.shortcuts.useLegacyShortcuts()
                return true
            }
            "clearlocation" -> {
                launcher.locationProvider.clearLocation()
                return true
            }
            "suppresssetlauncherprompt" -> {
                // Each call inverts the current suppression state.
                launcher.backHandler.setSuppressLauncherPrompt(!launcher.backHandler.isLauncherPromptSuppressed())
                launcher.homeScreen.refresh()
                return true
            }
            "screenshot" -> {
                // Toggles a listener view. If one is already in the content frame it is removed;
                // otherwise a new one is added, and each tap on it waits 2000 ms before capturing
                // the frame.
                val listener = activity.contentFrame.findViewById<View>(R.id.screenshot_listener)
                if (listener != null) {
                    activity.contentFrame.removeView(listener)
                } else {
                    // Inflating with attachToRoot false returns the inflated view itself, which is
                    // then added by hand so the click listener can be set on it.
                    val newListener = activity.layoutInflater.inflate(R.layout.home_view_screenshot_listener, activity.contentFrame, false)
                    activity.contentFrame.addView(newListener)
                    newListener.setOnClickListener {
                        launcher.launch {
                            delay(2000)
                            ScreenshotSaver(launcher, activity, activity.contentFrame)
                        }
                    }
                }
                launcher.homeScreen.refresh()
                return true
            }
            "legacycalendar" -> {
                val sharedPrefs = launcher.sharedPreferences
                // Defaults to false when unset, so the first call stores true and later calls flip
                // it; apply writes in the background.
                val oldValue = sharedPrefs.getBoolean("dralalio.launcher.key.CALENDAR_OPEN_DIRECTLY", false)
                val editor = sharedPrefs.edit()
                editor.putBoolean("dralalio.launcher.key.CALENDAR_OPEN_DIRECTLY", !oldValue)
                editor.apply()
                launcher.homeScreen.refresh()
                return true
            }
            "analyticsid" -> {
                // The id is fetched inside a coroutine launched on the activity, so the refresh
                // below does not wait for the dialog; a null id shows "[UNKNOWN]".
                activity.launch {
                    val text = activity.getText(R.string.dialog_analytics_title)
                    val id = launcher.analytics.getAnalyticsId()
                    DialogUtil.showTextDialog(launcher, text, id ?: "[UNKNOWN]")
                }
                launcher.homeScreen.refresh()
                return true
            }
            "installationtoken" -> {
                // getToken(true) forces a fresh token instead of a cached one. The listener runs
                // once the task finishes, and a failed task or missing result shows "[UNKNOWN]".
                FirebaseInstallations.getInstance().getToken(true).addOnCompleteListener(object : OnCompleteListener<InstallationTokenResult> {

                    override fun onComplete(result: Task<InstallationTokenResult>) {
                        val text = activity.getText(R.string.dialog_analytics_installation_token_title)
                        var token: String? = null
                        if (result.isSuccessful) {
                            val webJustificationJustification = result.result
                            if (webJustificationJustification != null) {
                                token = webJustificationJustification.token
                            }
                        }
                        DialogUtil.showTextDialog(launcher, text, token ?: "[UNKNOWN]")
                    }

                })
                launcher.homeScreen.refresh()
                return true
            }
            "mydeviceisrooted" -> {
                if (launcher.deviceInfo.isHuawei()) {
                    return true
                }
                return true
            }
            "purchase" -> {
                launcher.purchaseManager.showOrders(activity)
                return true
            }
            "clearpurchases" -> {
                launcher.purchaseManager.refreshPurchases()
                return true
            }
            "restore" -> {
                launcher.purchaseManager.restorePurchases()
                return true
            }
            "refreshpurchases" -> {
                launcher.purchaseManager.refreshPurchases()
                return true
            }
            "restorepurchases" -> {
                launcher.purchaseManager.restorePurchases()
                return true
            }
        }
        return false
    }

}

/**
 * Read only when notification reinit fails, to show the error with the root's context.
 */
private val LauncherRoot.appContext: Context
    get() = context

/** Binds the home items again, so a changed setting shows at once. */
private fun HomeScreenController.refresh() = notifyAdapterChanged()

/** The icon settings of the root: its icon manager. */
private val LauncherRoot.iconSettings: IconPackPrefs
    get() = iconManager

/**
 * Property form of useRoundIcons(), read by the roundicons command before it writes the opposite
 * value.
 */
private val IconPackPrefs.useRoundIcons: Boolean
    get() = useRoundIcons()

/** Demo mode (fixed clock) is app-wide. */
private val LauncherRoot.demoMode: DemoMode
    get() = DemoMode

/** The device facts the commands ask about. */
private object DeviceInfo {
    fun isHuawei(): Boolean = android.os.Build.MANUFACTURER.equals("huawei", ignoreCase = true)
}

private val LauncherRoot.deviceInfo: DeviceInfo
    get() = DeviceInfo

/** The layout settings the resize command writes: the widget width, kept until [persist] stores it. */
private class LayoutSettings(private val prefs: android.content.SharedPreferences) {
    /**
     * Starts from the stored width, or 0 when none has been stored.
     */
    private var widgetWidth = prefs.getInt("dralalio.launcher.key.WIDGET_WIDTH", 0)

    fun setWidgetWidth(width: Int) {
        widgetWidth = width
    }

    fun persist() {
        // apply stores asynchronously; until persist is called, the width lives only in this
        // object.
        prefs.edit().putInt("dralalio.launcher.key.WIDGET_WIDTH", widgetWidth).apply()
    }
}

/**
 * Weak keys let a root be collected together with its LayoutSettings, while a live root always
 * gets the same instance, so a width that is set but not yet persisted is kept between calls.
 */
private val layoutSettingsOf = java.util.WeakHashMap<LauncherRoot, LayoutSettings>()

/**
 * getOrPut builds the settings from the root's prefs on first access.
 */
private val LauncherRoot.layoutSettings: LayoutSettings
    get() = layoutSettingsOf.getOrPut(this) { LayoutSettings(prefs) }

/**
 * The "rate" command: opens the launcher's store page, where it is rated. Nothing happens without a
 * shown activity.
 */
private fun AppContextHolder.Companion.showRateDialog(activity: android.app.Activity?) {
    activity ?: return
    try {
        // If no activity can handle the built intent, the app-not-available error is shown and the
        // exception goes no further.
        activity.startActivity(dralalio.launcher.util.AppFlags.buildIntent(activity, activity.packageName))
    } catch (e: android.content.ActivityNotFoundException) {
        ErrorLogger.showAppNotAvailable(activity)
    }
}
