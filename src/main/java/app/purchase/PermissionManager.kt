/*
 * Checks and requests Android runtime permissions and turns the user's answer into a
 * PermissionState. requestPermission suspends while a one-shot listener on the ActivityResultHost
 * waits for the system's reply to the request code this class sends. The reply becomes GRANTED,
 * DENIED_ONCE or DENIED_FOREVER, and no reply within ten seconds counts as DENIED_ONCE. The
 * listener is removed either when it answers or when the wait is cancelled. PermissionDeniedDialog
 * builds a sheet whose grant button runs that request again, opens the app settings when the
 * denial is permanent, and then closes.
 */
package app.purchase

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.view.View
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat as PermissionChecks
import common.withNewTaskFlags
import dralalio.launcher.R
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.dialog.SimpleSelectionItem
import dralalio.launcher.dialog.SimpleDialogSheet
import dralalio.launcher.dialog.DialogManager
import dralalio.launcher.util.Bundles
import dralalio.launcher.util.SdkVersionFlags
import kotlin.coroutines.resume
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

class PermissionManager(
    private val context: Context,
    private val handler: ActivityResultHost,
) {
    /**
     * Opens the system app-details screen in a new task; a missing screen or any other failure is
     * shown or reported instead of thrown.
     */
    private fun openAppSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(
            Uri.fromParts("package", "dralalio.launcher", null))
        intent.withNewTaskFlags()
        intent.sourceBounds = null
        val options = Bundles.makeActivityOptions(null) ?: Bundles.makeDefaultActivityOptions(context)
        try {
            context.startActivity(intent, options)
        } catch (e: ActivityNotFoundException) {
            ErrorLogger.showAppNotAvailable(context)
        } catch (e: Exception) {
            ErrorLogger.reportUnknownError(context, e)
        }
    }

    /**
     * Sends a request for one permission only.
     */
    private fun requestPermissions(activity: Activity, permission: String, requestCode: Int) {
        ActivityCompat.requestPermissions(activity, arrayOf(permission), requestCode)
    }

    fun hasLocationPermission(): Boolean {
        return hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    fun hasCalendarPermission(): Boolean {
        return hasPermission(Manifest.permission.READ_CALENDAR)
    }

    suspend fun requestPermission(permission: String): PermissionState {
        // Fast path: an already granted permission returns at once without touching the host.
        if (hasPermission(permission)) {
            return PermissionState.GRANTED
        }

        // After 10000 ms, withTimeoutOrNull cancels the inner wait, which runs the cancellation
        // handler below, and yields null.
        val result = withTimeoutOrNull(10000L) {
            return@withTimeoutOrNull suspendCancellableCoroutine { cont ->
                handler.withActivity { ref ->
                    val listener = object: ActivityResultHost.ResultListener {
                        override fun onPermissionResult(
                            activity: Activity,
                            requestCode: Int,
                            name: String,
                            isGranted: Boolean,
                        ): Boolean {
                            // Results for other request codes are left unhandled by returning
                            // false.
                            if (requestCode != PERMISSION_REQUEST_CODE) {
                                return false
                            }
                            // The listener removes itself before resuming, so a later result
                            // cannot resume the continuation a second time.
                            handler.removeListener(this)
                            val result = when {
                                isGranted -> PermissionState.GRANTED
                                // On API 23 and up, a denial that still allows a rationale is
                                // DENIED_ONCE; a denial without one is DENIED_FOREVER. Below API
                                // 23, every denial is DENIED_FOREVER.
                                SdkVersionFlags.isAtLeastApi23 -> if (activity.shouldShowRequestPermissionRationale(name)) {
                                    PermissionState.DENIED_ONCE
                                } else {
                                    PermissionState.DENIED_FOREVER
                                }
                                else -> PermissionState.DENIED_FOREVER
                            }
                            cont.resume(result)
                            return true
                        }

                        override fun onActivityResult(
                            activity: Activity,
                            requestCode: Int,
                            resultCode: Int,
                            data: Intent?,
                        ): Boolean {
                            // Activity results are never claimed by this listener.
                            return false
                        }
                    }
                    handler.addListener(listener)
                    // Detaches the listener when the wait is cancelled, for example by the
                    // timeout.
                    cont.invokeOnCancellation {
                        handler.removeListener(listener)
                    }
                    val activity: Activity? = ref
                    // With no activity, no request is sent, so the wait ends only at the timeout
                    // and returns DENIED_ONCE.
                    if (activity != null) {
                        requestPermissions(activity, permission, PERMISSION_REQUEST_CODE)
                    }
                }
            }
        }
        // No answer before the timeout counts as a one-time denial.
        return result ?: PermissionState.DENIED_ONCE
    }

    /** Requesting needs an attached activity. */
    fun canRequestPermissions(): Boolean = handler.getActivity() != null

    fun hasTelephonyFeature(): Boolean {
        return context.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
    }

    fun hasPermission(permission: String): Boolean {
        return PermissionChecks.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * The requestCode argument becomes the dialog's messageRes.
     */
    fun requestPermissionOn(launcher: LauncherContext, permission: String, requestCode: Int) {
        val dialog = PermissionDeniedDialog(this, requestCode, permission)
        // Passing false shows the sheet so that back or outside taps do not close it.
        launcher.getDialogHost().show(false, dialog)
    }

    /**
     * Dialog content applied to a SimpleSelectionItem.DialogBuilder, shown when a permission was denied;
     * messageRes is the body text.
     */
    class PermissionDeniedDialog(
        private val manager: PermissionManager,
        private val messageRes: Int,
        private val permission: String
    ) : Function1<SimpleSelectionItem.DialogBuilder, Unit> {
        override fun invoke(builder: SimpleSelectionItem.DialogBuilder) {
            builder.setTitleRes(R.string.dialog_permission_required_title)
            builder.setMessageRes(messageRes)

            builder.setPositiveButton(
                R.string.button_grant_permission,
                positiveListener = GrantPermissionAction(this),
            )
            // Cancel only dismisses the sheet and requests nothing.
            builder.setCancelButton(DismissDialogAction)
        }

        private object DismissDialogAction : Function2<SimpleDialogSheet, View?, Unit> {
            override fun invoke(sheet: SimpleDialogSheet, view: View?) {
                sheet.dismiss()
            }
        }

        private class GrantPermissionAction(
            private val dialog: PermissionDeniedDialog
        ) : Function2<SimpleDialogSheet, View?, Unit> {
            override fun invoke(sheet: SimpleDialogSheet, view: View?) {
                // Runs in the sheet's coroutine scope, because requestPermission can suspend for
                // up to ten seconds.
                sheet.launch {
                    // Ask again; if the user blocked it for good, open the app settings instead
                    val state = dialog.manager.requestPermission(dialog.permission)
                    // Only DENIED_FOREVER opens the settings; GRANTED and DENIED_ONCE simply close
                    // the sheet.
                    if (state == PermissionState.DENIED_FOREVER) {
                        dialog.manager.openAppSettings()
                    }
                    // The sheet closes after every outcome.
                    sheet.dismiss()
                }
            }
        }
    }

    companion object {
        /**
         * The listener in requestPermission ignores results that carry any other code.
         */
        private const val PERMISSION_REQUEST_CODE = 0x151e
    }
}

/** Shows the sheet [configure] builds; [dismissible] tells whether back/outside taps close it. */
private fun DialogManager.show(dismissible: Boolean, configure: (SimpleSelectionItem.DialogBuilder) -> Unit) =
    showSheet(dismissible, configure)
