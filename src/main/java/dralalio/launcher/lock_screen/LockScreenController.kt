/*
 * Decides how the launcher's lock-screen action locks the device and runs it. The device either
 * gets a power-key event through a root shell (the workaround) or uses the accessibility service's
 * lock action. The two preference-backed flags are read at construction and reloaded by the change
 * listener, and every lock path reads them. tryLock gates on the action flag and the license
 * snapshot before lockNow picks a path. Failures are shown as dialogs or sheets rather than
 * thrown.
 */
package dralalio.launcher.lock_screen

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.content.SharedPreferences
import android.provider.Settings
import android.view.View
import dralalio.launcher.R
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.SdkVersionFlags
import dralalio.launcher.util.ViewUtils
import com.topjohnwu.superuser.Shell
import app.purchase.ErrorHandler2
import app.purchase.PurchaseModel
import app.purchase.AppUtils
import app.purchase.getScreenBounds
import common.withNewTaskFlags
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class LockScreenController(
    private val launcher: LauncherContext,
    private val appState: PurchaseModel
) : SharedPreferences.OnSharedPreferenceChangeListener {

    companion object {

        val hasRootAccess = SdkVersionFlags.isAtLeastApi28

        init {
            // The root shell is only needed when the accessibility lock action is unavailable
            if (!hasRootAccess) {
                // Runs once, when the companion object is first used, so these shell settings
                // apply before any Shell.su call in lockNow.
                Shell.Config.setFlags(8)
                Shell.Config.verboseLogging(false)
            }
        }
    }

    /**
     * Both fields load before the init block registers the listener, so they start from the stored
     * values and later edits reach them through onSharedPreferenceChanged.
     */
    private var lockScreenActionEnabled = loadActionEnabled()
    private var useWorkaround = loadUseWorkaround()

    init {
        launcher.preferences.registerOnSharedPreferenceChangeListener(this)
    }

    /**
     * Changes only the in-memory flag and never persists it, so a later change to the workaround
     * preference overwrites the result. On API 28+ it clears the flag, and with the action enabled
     * it sets it. Only otherwise does it ask the database.
     */
    suspend fun determineUseWorkaroundAutomatically() {
        if (hasRootAccess) {
            if (useWorkaround) {
                useWorkaround = false
            }
            return
        }

        if (lockScreenActionEnabled) {
            if (!useWorkaround) {
                useWorkaround = true
            }

            return
        }

        val apps = listOf(
            "com.topjohnwu.magisk",
            "eu.chainfire.supersu",
            "com.keramidas.TitaniumBackup",
            "me.twrp.twrpapp",
            "dev.ukanth.ufirewall",
            "com.oasisfeng.greenify",
            "org.adaway"
        )

        // The DAO's hasAny result for the package list becomes the flag, and the query runs on the
        // IO dispatcher off the caller's thread.
        val hasAtLeastOneRootApp = withContext(Dispatchers.IO) {
            launcher.database.launcherDao().hasAny(apps)
        }

        if (hasAtLeastOneRootApp != useWorkaround) {
            useWorkaround = hasAtLeastOneRootApp
        }
    }

    fun saveUseWorkaround() {
        val editor = launcher.preferences.edit()
        // Stores the opposite of the current flag, and the listener then reloads it, so each call
        // flips useWorkaround; for example, true is saved as false and reads back as false.
        editor.putBoolean("dralalio.launcher.key.USE_LOCK_SCREEN_WORKAROUND", !useWorkaround)
        editor.apply()
    }

    fun isLockAvailable() = hasRootAccess || useWorkaround

    private fun loadUseWorkaround(): Boolean {
        return launcher.preferences.getBoolean("dralalio.launcher.key.USE_LOCK_SCREEN_WORKAROUND", false)
    }

    private fun loadActionEnabled(): Boolean {
        return launcher.preferences.getBoolean("dralalio.launcher.key.LOCK_SCREEN_ACTION_ENABLED", false)
    }

    private fun onSettingsClicked(view: View?) {
        val context = launcher.context

        val componentName = ComponentName(context, LockScreenService::class.java)
        val flatComponentName = componentName.flattenToString()

        val intent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
        AppUtils.putFragmentArgs(intent, flatComponentName)
        intent.withNewTaskFlags()
        intent.sourceBounds = view?.getScreenBounds()

        // View-based options win, and the default options are used only when the view yields none,
        // including when the view is null.
        val options = ViewUtils.createLaunchOptions(view) ?: ViewUtils.createDefaultLaunchOptions(context)

        try {
            // ActivityNotFoundException is caught before the general Exception, so a missing
            // settings screen gets its own message.
            context.startActivity(intent, options)
        } catch (e: ActivityNotFoundException) {
            ErrorHandler2.showActivityNotFound(context)
        } catch (e: Exception) {
            ErrorHandler2.showError(context, e)
        }
    }

    private fun showAccessibilityDialog() {
        launcher.dialogManager.showSheet {
            setTitleRes(R.string.accessibility_service_disabled)
            setSecondaryIconRes(R.mipmap.ic_launcher, false)

            setMessageRes(R.string.accessibility_service_summary)

            setPositiveButton(R.string.button_change_settings) { _, view ->
                if (useWorkaround) {
                    saveUseWorkaround()
                }

                val serviceEnabled = isServiceEnabled()
                // Settings open only when the service is not already listed as enabled, so tapping
                // the button while it is enabled just closes the flow.
                if (!serviceEnabled) {
                    onSettingsClicked(view)
                }
            }

            setDismissOnTouchEnabled()
        }
    }

    private fun showWorkaroundDialog() {
        val context = launcher.context

        launcher.dialogManager.showSheet {
            setTitleRes(R.string.accessibility_service_failed)
            setSecondaryIconRes(R.mipmap.ic_launcher, false)

            setMessageRes(R.string.accessibility_service_failed_summary)

            setPositiveButton(R.string.button_change_settings) { _, _ ->
                context.startActivity(
                    Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
        }
    }

    private fun showRootWarning() {
        launcher.dialogManager.showSheet {
            setTitleRes(R.string.root_access_denied)
            setSecondaryIconRes(R.mipmap.ic_launcher, false)

            setMessageRes(R.string.root_access_denied_summary)
        }
    }

    private fun isServiceEnabled(): Boolean {
        return LauncherUtil.isComponentEnabledInSecureSetting(
            launcher.context,
            LockScreenService::class.java,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        )
    }

    /**
     * Returns false without locking when the action is disabled or the user is unlicensed, and
     * otherwise returns lockNow's result.
     */
    fun tryLock(): Boolean {
        if (!lockScreenActionEnabled) {
            return false
        }

        val isLicensed = appState.snapshot.isLicensed

        if (isLicensed) {
            return lockNow()
        }

        return false
    }

    /**
     * The lock itself, which tryLock runs for a licensed user: the root shell with the workaround,
     * else (API 28+) the accessibility service's lock action; without either, the explanation.
     */
    fun lockNow(): Boolean {
        when {
            // Returns true at once, before the shell answers, so a denied root request surfaces
            // later only as a dialog.
            useWorkaround -> launcher.launch {
                // Presses the power key through a root shell
                val isRooted = suspendCoroutine<Boolean> { continuation ->
                    Shell.su("input keyevent 26")
                        .submit { result -> continuation.resume(result.isSuccess) }
                }

                // A failed su call leads to the accessibility prompt on API 28+ and to the
                // root-denied dialog below it.
                if (!isRooted) {
                    if (hasRootAccess) {
                        showAccessibilityDialog()
                    } else {
                        launcher.dialogManager.show(RootDeniedDialog)
                    }
                }
            }
            // Returns true even when only a dialog or error is shown, because that counts as
            // handling the action.
            hasRootAccess && SdkVersionFlags.isAtLeastApi28 -> {
                // A null instance means the service is not connected. If it is still listed as
                // enabled, the broken-service dialog is shown instead of the enable prompt.
                val service = LockScreenService.getInstance()

                if (service == null) {
                    if (isServiceEnabled()) {
                        launcher.dialogManager.show(AccessibilityBrokenDialog(launcher.context))
                    } else {
                        showAccessibilityDialog()
                    }
                } else if (!service.lockScreen()) {
                    ErrorHandler2.showUnknownError(launcher.context)
                }
            }
            else -> return false
        }

        return true
    }

    override fun onSharedPreferenceChanged(preferences: SharedPreferences, key: String?) {
        // A null key matches neither branch, so neither cached flag is reloaded for it.
        when (key) {
            "dralalio.launcher.key.USE_LOCK_SCREEN_WORKAROUND" -> {
                useWorkaround = loadUseWorkaround()
            }
            "dralalio.launcher.key.LOCK_SCREEN_ACTION_ENABLED" -> {
                lockScreenActionEnabled = loadActionEnabled()
            }
        }
    }
}
