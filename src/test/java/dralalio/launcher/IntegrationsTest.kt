package dralalio.launcher

import android.accessibilityservice.AccessibilityService
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.LauncherApps
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import app.purchase.ContextualProfilesManager.TaskerEditIntent
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import de.Maxr1998.modernpreferences.preferences.SwitchPreference
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.lock_screen.LockScreenService
import dralalio.launcher.ui.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.time.Duration
import java.util.concurrent.Executors

/**
 * Integrations: the double tap on home locks the screen (licensed users only), the Sesame dialog switches the
 * integration and reports a missing Sesame app, Tasker/Locale plug-in edits create profiles that the fire action switches
 * on, and home shows their apps. Pro and the licence stay unpaid: what they guard is called directly.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class IntegrationsTest {

    private val context get() = RuntimeEnvironment.getApplication()
    private val root get() = LauncherApplication.obtainRootScreen(context)!!

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /** Lets the looper and the background work that posts back to it run. */
    private fun settle() = repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); Thread.sleep(30) }

    /** Installs an app (package | launcher activity | label) while home runs, as the system reports it. */
    private fun install(app: String) {
        installSampleApps(File.createTempFile("app", ".txt").apply { deleteOnExit(); writeText(app) })
        shadowOf(context.getSystemService(LauncherApps::class.java)).notifyPackageAdded(app.substringBefore(' '))
        settle()
    }

    private fun <T> onIo(block: () -> T): T = Executors.newSingleThreadExecutor().submit(block).get()

    /** Home started with the sample apps and these apps (package | launcher activity | label) installed too. */
    private fun startHomeWith(vararg apps: String): HomeActivity {
        installSampleApps(File.createTempFile("apps", ".txt").apply { deleteOnExit(); writeText(apps.joinToString("\n")) })
        return startHome()
    }

    private fun texts(activity: Activity) =
        findShown(activity.window.decorView) { it is TextView }.map { (it as TextView).text.toString() }

    /** Two taps on home's letter scrollbar at the right edge, 150 ms apart. */
    private fun doubleTap(activity: Activity) {
        val scrollView = activity.findViewById<View>(R.id.scroll_view)
        val (x, y) = scrollView.width - 10f to scrollView.height / 2f
        val time = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN to 0L, MotionEvent.ACTION_UP to 50L, MotionEvent.ACTION_DOWN to 150L, MotionEvent.ACTION_UP to 200L)
            .forEach { (action, at) -> scrollView.dispatchTouchEvent(MotionEvent.obtain(time, time + at, action, x, y, 0)) }
        idle()
    }

    /** The lock service switched on in the accessibility settings and connected, as the system does. */
    private fun enableLockService(): LockScreenService {
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ComponentName(context, LockScreenService::class.java).flattenToString())
        return Robolectric.buildService(LockScreenService::class.java).create().get().also {
            ReflectionHelpers.callInstanceMethod<Any>(it, "onServiceConnected")
        }
    }

    @Test
    fun doubleTapLocksOnlyForLicensedUsers() {
        val home = startHomeWith()
        root.preferences.edit().putBoolean("dralalio.launcher.key.LOCK_SCREEN_ACTION_ENABLED", true).commit()
        val service = enableLockService()
        // Unlicensed: the double tap on home locks nothing and explains nothing.
        doubleTap(home)
        assertEquals(emptyList<Int>(), shadowOf(service).globalActionsPerformed)
        assertFalse(texts(home).contains(context.getString(R.string.accessibility_service_disabled)))
        // What the licence check guards: the service's global lock action.
        assertTrue(root.lockScreen.lockNow())
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN), shadowOf(service).globalActionsPerformed)
    }

    @Test
    fun lockWithoutServiceOrRootExplains() {
        val home = startHomeWith()
        // The root shell (workaround) is refused here: the explanation of the accessibility service follows.
        root.preferences.edit().putBoolean("dralalio.launcher.key.USE_LOCK_SCREEN_WORKAROUND", true).commit()
        assertTrue(root.lockScreen.lockNow())
        settle()
        assertTrue(texts(home).contains(context.getString(R.string.accessibility_service_disabled)))
        // Its button drops the workaround and opens the accessibility settings.
        shownText(home.window.decorView, context.getString(R.string.button_change_settings)).performClick()
        settle()
        assertFalse(root.preferences.getBoolean("dralalio.launcher.key.USE_LOCK_SCREEN_WORKAROUND", true))
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(context).nextStartedActivity.action)
    }

    @Test
    fun sesameDialogReportsTheAppMissing() {
        val home = startHomeWith()
        // The settings switch asks for the integration: the dialog explains Sesame and offers its article, no enable.
        assertFalse(root.sesame.setIntegrationStateIfChanged(true, SwitchPreference("KEY_SESAME")))
        idle()
        val shown = texts(home)
        assertTrue(shown.contains(context.getString(R.string.button_learn_more)))
        assertFalse(shown.contains(context.getString(R.string.button_enable)))
        // Switching it on anyway reaches no Sesame app and changes nothing.
        root.sesame.setIntegrationState(true, null)
        idle()
        assertEquals(null, shadowOf(context).nextStartedActivity)
        assertFalse(root.preferences.getBoolean("dralalio.launcher.key.HOME_SEARCH", false))
    }

    @Test
    fun sesameDialogSwitchesTheIntegration() {
        val home = startHomeWith()
        install("ninja.sesame.app.edge | ninja.sesame.app.edge.MainActivity | Sesame")
        assertTrue(root.sesame.isEdgeSupported())
        // Without Pro the dialog offers Pro in place of the enable button.
        root.sesame.setIntegrationStateIfChanged(true, SwitchPreference("KEY_SESAME"))
        idle()
        assertFalse(texts(home).contains(context.getString(R.string.button_enable)))
        assertTrue(texts(home).any { it.startsWith(context.getString(R.string.purchase_pro_button_title)) })
        // What the enable and disable buttons run: Sesame is asked to switch, and search follows on enable.
        for (enable in listOf(true, false)) {
            root.sesame.setIntegrationState(enable, null)
            idle()
            val asked = shadowOf(context).nextStartedActivity
            assertEquals("ninja.sesame.app.action.ENABLE_INTEGRATION" to enable, asked.action to asked.getBooleanExtra("isIntegrationEnabled", !enable))
        }
        assertTrue(root.preferences.getBoolean("dralalio.launcher.key.HOME_SEARCH", false))
        assertFalse(root.sesame.isIntegrationActive)
    }

    private fun pluginBundle(enable: Boolean) = Bundle().apply {
        putString("uuid", "3f2b8c1e-0d4a-4e6b-9f3a-1c2d3e4f5a6b")
        putBoolean("enable", enable)
        putStringArrayList("components", arrayListOf("com.example.zeitung/com.example.zeitung.MainActivity"))
    }

    private fun pluginIntent(action: String, enable: Boolean) = Intent(action)
        .putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", pluginBundle(enable))

    private fun activeProfiles() = onIo { root.database.changeNotifier().getActiveProfiles() }

    @Test
    fun taskerEditNeedsPro() {
        startHomeWith()
        install("net.dinglisch.android.taskerm | net.dinglisch.android.taskerm.Tasker | Tasker")
        val edit = pluginIntent("com.twofortyfouram.locale.intent.action.EDIT_SETTING", true)
            .setClassName(context, "dralalio.launcher.contextual.tasker.EnableProfileEditActivity")
        Robolectric.buildActivity(HomeActivity::class.java, edit).setup()
        settle()
        assertEquals(context.getString(R.string.purchase_pro_required), ShadowToast.getTextOfLatestToast())
        assertEquals(null, onIo { root.tasks.findProfile(pluginBundle(true).getString("uuid")!!) })
    }

    @Test
    fun taskerProfileFiredShowsItsAppsOnHome() {
        val home = startHomeWith()
        install("net.dinglisch.android.taskerm | net.dinglisch.android.taskerm.Tasker | Tasker")
        // What the Pro check of the edit guards: the bundle's profile is created with its apps.
        val edit = TaskerEditIntent.fromIntent(pluginIntent("com.twofortyfouram.locale.intent.action.EDIT_SETTING", true))!!
        val (profile, items) = onIo { root.tasks.editProfile(edit) }
        assertEquals(pluginBundle(true).getString("uuid") to listOf("Zeitung"), profile.uuid to items.map { it.getTitleText() })
        assertEquals(emptyList<Any>(), activeProfiles())
        // Play answers: no purchase (the purchases are known, nothing is bought).
        root.navigator.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.USER_CANCELED).build(), null)
        // The fire action switches the profile on, and home shows its app; switched off, the app leaves home.
        context.sendBroadcast(pluginIntent("com.twofortyfouram.locale.intent.action.FIRE_SETTING", true))
        settle()
        assertEquals(listOf(profile.uuid), activeProfiles().map { it.uuid })
        assertTrue(texts(home).contains("Zeitung"))
        context.sendBroadcast(pluginIntent("com.twofortyfouram.locale.intent.action.FIRE_SETTING", false))
        settle()
        assertEquals(emptyList<Any>(), activeProfiles())
        assertFalse(texts(home).contains("Zeitung"))
    }

    @Test
    fun sesameResultPinsAsHomeShortcut() {
        val home = startHomeWith()
        val open = Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://mail.example/inbox"))
        val shortcut = ninja.sesame.lib.bridge.v1.SesameShortcut().apply {
            id = "inbox"; type = "deepLink"; packageName = "com.example.mail"; plainLabel = "Inbox"
            componentName = "com.example.mail/com.example.mail.InboxActivity"
            actions = arrayOf(ninja.sesame.lib.bridge.v1.ShortcutAction().apply { category = "open"; label = "Inbox"; intent = open })
        }
        // Search builds the result's item off the main thread; its details sheet (the long press) offers "Add shortcut",
        // and the tap stores it with its open action.
        val result = onIo { root.sesame.getCachedShortcut(shortcut)!! }
        app.purchase.ItemHolder.open(root, home.window.decorView, result)
        idle()
        var row: View = shownText(home.window.decorView, context.getString(R.string.app_options_shortcut_add))
        while (!row.hasOnClickListeners()) row = row.parent as View
        row.performClick()
        settle()
        val stored = onIo { root.database.shortcutDao().getAllShortcuts() }.filter { it.priority == 2 }
        assertEquals(listOf("Inbox" to open.toUri(0)), stored.map { it.intentAction to it.shortLabel })
    }

    @Test
    fun aLockServiceStoppedByTheSystemOffersTheGuide() {
        val home = startHomeWith()
        // Switched on in the accessibility settings, then stopped by the system: listed as enabled, not connected.
        enableLockService().onUnbind(Intent())
        assertTrue(root.lockScreen.lockNow())
        settle()
        assertTrue(texts(home).contains(context.getString(R.string.accessibility_service_broken_title)))
        shownText(home.window.decorView, context.getString(R.string.dialog_notifications_broken_button_link)).performClick()
        settle()
        assertTrue(shadowOf(context).nextStartedActivity.dataString!!.startsWith("https://dontkillmyapp.com/"))
    }
}
