/*
 * Builds the launcher's notification sheets, which lead into each other: onboarding for
 * notification access and dots, a cancellation sheet, a legacy access sheet, a dots-settings
 * prompt, a help sheet for broken notifications, and the listener log. Cancel and disable buttons
 * mostly lead to the cancellation sheet, whose neutral button reopens onboarding, so users can
 * move back and forth between the two. Button labels are chosen from the NotificationAccess state
 * read when each sheet is built. The onboarding sheet animates a notification preview using the
 * first installed messenger found in the launcher model.
 */
package dralalio.launcher.notification

import android.content.Context
import android.os.Build
import android.transition.TransitionManager
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import iteminfo.AppInfo
import app.purchase.ErrorLogger
import app.purchase.LauncherModel
import app.purchase.awaitEndAction
import app.purchase.build
import dralalio.launcher.R
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.core.LauncherScreen
import dralalio.launcher.util.DialogUtil
import dralalio.launcher.util.SdkVersionFlags
import dralalio.launcher.dialog.SimpleDialogSheet
import dralalio.launcher.util.UrlLauncher
import dralalio.launcher.util.ViewUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds the settings and launcher context shared by every sheet; context is taken from the
 * launcher once at construction.
 */
class NotificationDialogFactory(settings: NotificationAccess, launcher: LauncherContext) {
    private val settings: NotificationAccess = settings
    internal val launcher: LauncherContext = launcher
    internal val context: Context = launcher.context

    fun showNotificationAccessDialog() {
        launcher.dialogManager.showSheet {
            setTitleRes(R.string.notification_onboarding_title)
            setMessage(context.build(R.string.concatenation_space, R.string.notification_onboarding_message, R.string.notification_access_note))
            setLayoutRes(R.layout.dialog_content_homescreen_notifications) { sheet, view ->
                val contentWrapper = view.findViewById<ViewGroup>(R.id.content_wrapper)
                val headerTextView = contentWrapper.findViewById<TextView>(R.id.header_text_view)
                val contentTextView = contentWrapper.findViewById<AppCompatTextView>(R.id.content_text_view)
                val iconImageView = contentWrapper.findViewById<ImageView>(R.id.icon_image_view)
                val expandButton = contentWrapper.findViewById<View>(R.id.expand_button)
                // The preview stays hidden until a messenger is found; if none is installed the
                // coroutine returns early and the wrapper keeps alpha 0.
                contentWrapper.alpha = 0f
                contentTextView.visibility = View.GONE
                expandButton.visibility = View.GONE
                sheet.launch {
                    val itemInfo = searchForMessengerItemInfo(sheet.manager.launcherModel) ?: return@launch
                    // Icon loading runs on the IO dispatcher, and the result is applied back in
                    // the sheet's coroutine context.
                    val drawable = withContext(Dispatchers.IO) {
                        itemInfo.loadIconAsync()
                    }
                    iconImageView.setImageDrawable(drawable)
                    headerTextView.text = itemInfo.getTitle()

                    // Pauses 400 ms before animating the wrapper; awaitEndAction suspends until
                    // that animation ends, so the expansion below starts only afterwards.
                    delay(400L)
                    val animator = ViewUtils.animateProperty(contentWrapper)
                    animator.awaitEndAction()
                    // Records the container's current layout so the header text change and the
                    // newly visible views animate as one transition.
                    TransitionManager.beginDelayedTransition(sheet.host.container)
                    // The header becomes the app title and a relative time for the current moment,
                    // joined with concatenation_dot.
                    headerTextView.text = sheet.ui.build(
                        R.string.concatenation_dot, text1 = itemInfo.getTitle(), text2 = RelativeTime(sheet.ui, System.currentTimeMillis()).text
                    )
                    contentTextView.visibility = View.VISIBLE
                    expandButton.visibility = View.VISIBLE
                    contentTextView.text = sheet.ui.build(
                        R.string.concatenation_dot, R.string.notification_onboarding_button_preview_sender, R.string.notification_onboarding_button_preview_message
                    )
                }
            }
            // Read once when the sheet is built, so the labels do not change while the sheet stays
            // open.
            val enabled = settings.isDotsEnabled()
            setPositiveButton(
                when {
                    // Listener availability is checked first, so the allow-access label wins even
                    // when dots are already enabled; otherwise the label is enable or keep
                    // enabled.
                    !settings.isListenerAvailable() -> R.string.notification_onboarding_button_allow_notification_access
                    !enabled -> R.string.button_enable
                    else -> R.string.button_keep_enabled
                }
            ) { sheet, view ->
                if (SdkVersionFlags.isAtLeastApi30) {
                    enableNotificationAccess(sheet.manager, view)
                } else {
                    showLegacyOnboarding()
                }
            }
            // The disable button receives the current dots flag and opens the cancellation sheet.
            addDisableButton(enabled) { _, _ ->
                showCancelAccessDialog()
            }
        }
    }

    /**
     * Returns the installed app whose key matches the earliest package in the priority list, or
     * null. For example, with both com.whatsapp and com.google.android.gm installed, the WhatsApp
     * entry is returned.
     */
    suspend fun searchForMessengerItemInfo(model: LauncherModel): AppInfo? {
        var currentValue: AppInfo? = null

        // Checked in this order; the first installed one is used
        val messengersList = arrayListOf(
            "org.telegram.messenger",
            "com.whatsapp",
            "com.discord",
            "com.tencent.mm",
            "com.tencent.mobileqq",
            "com.google.android.apps.messaging",
            "com.samsung.android.messaging",
            "com.android.mms",
            "com.facebook.mlite",
            "com.facebook.orca",
            "com.google.android.gm"
        )

        // The installed-app query runs on the IO dispatcher before the lookup loop.
        val installedApps = withContext(Dispatchers.IO) {
            InstalledAppsSearch(model)
        }

        for (i in messengersList) {
            // Each package triggers a linear scan of the installed apps, so the work is at most
            // list size times installed count.
            val itemInfo = installedApps.firstOrNull {
                it.getKey() == i
            }

            // Overwritten on each pass; it stays null only when no package in the list matches.
            currentValue = itemInfo

            if (currentValue != null) {
                break
            }
        }

        return currentValue
    }

    fun showCancelAccessDialog() {
        launcher.dialogManager.showSheet {
            setTitleRes(R.string.notification_access_cancellation_title)
            setMessageRes(R.string.notification_access_cancellation_text)
            // Both button labels depend on this value, read when the sheet is built.
            val dotsEnabled = settings.isDotsEnabled()
            setPositiveButton(
                when {
                    dotsEnabled -> R.string.button_disable
                    else -> R.string.button_keep_disabled
                }
            ) { dialog, _ ->
                settings.setDotsEnabled(dialog.manager, false)
                launcher.eventLogger.logNotifDialogChoice(false)
            }
            setNeutralButton(
                when {
                    dotsEnabled -> R.string.button_keep_enabled
                    else -> R.string.button_enable
                }
            ) { _, _ ->
                launcher.eventLogger.logNotifDialogNeutral()
                // Reopens the onboarding sheet, letting the user reconsider.
                showNotificationAccessDialog()
            }
        }
    }

    /**
     * Dots are turned on before the listener check, and the positive choice is logged whether or
     * not the user then grants access in system settings.
     */
    private fun enableNotificationAccess(screen: LauncherScreen, view: View?) {
        settings.setDotsEnabled(screen, true)
        if (!settings.isListenerAvailable()) {
            NotificationAccess.openSettings(context, view)
        }
        launcher.eventLogger.logNotifDialogChoice(true)
    }

    private fun showLegacyOnboarding() {
        launcher.dialogManager.showSheet {
            setTitleRes(R.string.notification_onboarding_button_allow_notification_access)
            setMessageRes(R.string.notification_onboarding_legacy_access_message)
            // The legacy layout needs no binding, so its callback is empty.
            setLayoutRes(R.layout.dialog_content_legacy_notification_access) { _, _ -> }
            setPositiveButton(R.string.button_okay) { dialog, view ->
                enableNotificationAccess(dialog.manager, view)
            }
            setCancelButton { _, _ ->
                showCancelAccessDialog()
            }
        }
    }

    fun showNotificationDotsDialog() {
        launcher.dialogManager.showSheet {
            setTitleRes(R.string.notification_dots_enable_title_short)
            setMessageRes(R.string.notification_dots_enable_text)
            setPositiveButton(R.string.button_change_settings) { sheet, view ->
                NotificationAccess.openDotsSettings(sheet.ui, view)
                // Logged after the dots settings screen is requested.
                launcher.eventLogger.logEvent("notif_badging_dialog_positive")
            }
            setCancelButton { _, _ ->
                showCancelAccessDialog()
            }
        }
    }

    /**
     * Launches DumpHistoryContinuation in a coroutine on the launcher's scope and returns without
     * waiting for it.
     */
    fun startAccessRecheck() {
        launcher.launch {
            this@NotificationDialogFactory.DumpHistoryContinuation()
        }
    }

    object OemHelpLinks {
        /**
         * The device manufacturer is lowercased and matched against this fixed list; any value not
         * in the list maps to the general page, so the URL always ends in a known path.
         */
        fun buildDontKillMyAppUrl(): String {
            val manufacturers = arrayOf("huawei", "samsung", "oneplus", "xiaomi", "meizu", "asus", "wiko", "lenovo", "oppo", "nokia", "sony", "google", "htc")
            val manufacturer = Build.MANUFACTURER.lowercase()
            val formatted = if (!manufacturers.contains(manufacturer)) "general" else manufacturer
            return "https://dontkillmyapp.com/$formatted"
        }
    }

    fun showNotificationsBrokenDialog() {
        // The URL and the three-line message are built before the sheet is shown; the restart hint
        // goes on the last line in parentheses.
        val url = OemHelpLinks.buildDontKillMyAppUrl()
        val message = context.getString(R.string.dialog_notifications_broken_text_explanation) + '\n' +
                context.getString(R.string.dialog_notifications_broken_text_link, "dontkillmyapp.com", context.getString(R.string.app_name_untranslated)) + '\n' +
                '(' + context.getString(R.string.dialog_notifications_broken_text_restart) + ')'
        launcher.dialogManager.showSheet {
            setTitleRes(R.string.dialog_notifications_broken_title)
            setMessage(message)
            setPositiveButton(R.string.dialog_notifications_broken_button_link) { sheet, _ ->
                UrlLauncher.openCustomTab(sheet.ui, url)
            }
            setCancelButton { _, _ ->
                showCancelAccessDialog()
            }
        }
    }

    fun showNotificationLog() {
        val helper = settings.listenerHelper
        // Without a listener helper there is no log to show, so a generic error is shown instead.
        if (helper == null) {
            ErrorLogger.showUnknownError(context)
            return
        }
        // The helper's dump text is shown as is in a plain text dialog.
        DialogUtil.showTextDialog(launcher, context.getText(R.string.dialog_notif_log_title), helper.dump)
    }
}
