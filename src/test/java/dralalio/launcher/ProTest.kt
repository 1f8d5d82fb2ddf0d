package dralalio.launcher

import android.app.Activity
import android.graphics.PixelFormat
import android.graphics.Rect
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import app.purchase.PurchaseEntitlement
import com.android.vending.billing.UnpaidBillingClient
import dralalio.launcher.backend.BackendUrlInterceptor
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.purchase.ui.PurchaseProActivity
import dralalio.launcher.savesystem.DatabaseProvider
import dralalio.launcher.settings.SettingsActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.net.ServerSocket
import java.time.Duration
import java.util.Base64
import java.util.concurrent.Executors

/**
 * Pro: the settings' Pro row and the Pro gates open the Pro screen, which connects to the billing stand-in
 * and shows the benefits and the plans with their prices; buying checks the SKU with the replacement backend, then the
 * store's flow ends unpaid; a purchase the store reports counts only with the backend's JWT, which nothing here has.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProTest {

    private lateinit var backend: Process
    private val backendLog = File.createTempFile("backend", ".log")
    private val context get() = RuntimeEnvironment.getApplication()
    private val root get() = LauncherApplication.obtainRootScreen(context)!!
    private lateinit var settings: Activity

    private fun idle(millis: Long = 1000) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Before
    fun startBackend() {
        val port = ServerSocket(0).use { it.localPort }
        backend = ProcessBuilder("python3", "stubs/backend.py", "--port", "$port")
            .redirectErrorStream(true).redirectOutput(backendLog).start()
        repeat(100) { if (!backendLog.readText().contains("listening")) Thread.sleep(50) }
        context.getSharedPreferences(context.packageName + "_preferences", 0).edit()
            .putString(BackendUrlInterceptor.KEY, "http://127.0.0.1:$port").commit()
        // The host's part: the device is online.
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
    }

    @After
    fun stopBackend() {
        backend.destroy()
    }

    /** The system's part: [front] is in front, every other activity of the launcher is stopped behind it. */
    private fun bringToFront(front: Activity) = root.activityStack.mapNotNull { it.get() }.filter { it !== front }
        .forEach { ((it as ComponentActivity).lifecycle as LifecycleRegistry).currentState = Lifecycle.State.CREATED }

    /** Home's settings action starts SettingsActivity over home. */
    private fun openSettings() {
        val home = startHome()
        home.openSettings()
        settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        bringToFront(settings)
        idle()
    }

    /** Scrolls the settings list to the row titled [title] and taps it. */
    private fun tapRow(title: String) {
        val list = findShown(settings.window.decorView) { it is RecyclerView }.last() as RecyclerView
        tapListRow(list, title)
    }

    /** The Pro screen that [from] started, brought to the front as the system does. */
    private fun proScreenStartedBy(from: Activity): PurchaseProActivity {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(PurchaseProActivity::class.java.name, intent.component!!.className)
        val pro = Robolectric.buildActivity(PurchaseProActivity::class.java, intent).setup().get()
        bringToFront(pro)
        idle(3000)
        return pro
    }

    private fun texts(activity: Activity) =
        findShown(activity.window.decorView) { it is TextView }.map { (it as TextView).text.toString() }

    /** The plan buttons: what they buy over its price (an asterisk marks the renewing plans). */
    private fun planButton(activity: Activity, price: String) =
        findShown(activity.window.decorView) { it is TextView && it.text.lines().getOrNull(1) == price }.single()

    @Test
    fun theSettingsProRowOpensTheProScreenWithTheBenefitsAndThePlansWithPrices() {
        openSettings()
        tapRow("Get Pro")
        val pro = proScreenStartedBy(settings)
        val shown = texts(pro)
        assertTrue(shown.toString(), "Calendar and weather at a glance" in shown)
        assertTrue(shown.toString(), "*Renews automatically · Cancel anytime\nTry it free first" in shown)
        assertTrue(shown.toString(), "Subscribe\n€9.99 / year*" in shown)
        assertTrue(shown.toString(), "Buy once\n€24.99 / lifetime" in shown)
        assertFalse(shown.any { "€1.99 / month" in it })
        // The plans sheet lies over the page's rows on a solid background of its own.
        assertEquals(PixelFormat.OPAQUE, (shownText(pro.window.decorView, "View plans").parent as View).background?.opacity)

        shownText(pro.window.decorView, "View plans").performClick()
        idle(3000)
        assertTrue(texts(pro).toString(), "Subscribe\n€1.99 / month*" in texts(pro))
        assertTrue("Go back" in texts(pro))
    }

    @Test
    fun buyingChecksTheSkuWithTheBackendAndTheStoreFlowEndsUnpaid() {
        openSettings()
        tapRow("Get Pro")
        val pro = proScreenStartedBy(settings)
        planButton(pro, "€9.99 / year*").performClick()
        repeat(100) { if (!root.navigator.snapshot.isPurchaseFinished()) { idle(100); Thread.sleep(20) } }
        idle(3000)
        assertTrue(backendLog.readText(), backendLog.readText().contains("\"POST /api/check-sku HTTP/1.1\" 200"))
        assertTrue(root.navigator.snapshot.isPurchaseFinished())
        assertFalse(root.navigator.snapshot.isPro)
        assertTrue(texts(pro).toString(), "Subscribe\n€9.99 / year*" in texts(pro))

        // Without the backend the check fails, the store's flow is not opened and the screen says so.
        backend.destroy()
        backend.waitFor()
        planButton(pro, "€24.99 / lifetime").performClick()
        repeat(100) { if (context.getString(R.string.something_went_wrong) !in texts(pro)) { idle(100); Thread.sleep(20) } }
        assertTrue(texts(pro).toString(), context.getString(R.string.something_went_wrong) in texts(pro))
        assertTrue(root.navigator.snapshot.isPurchaseFinished())
        // The message lies above the plans sheet that the check's end shows again: hiding that sheet changes none of its text's pixels.
        idle(3000)
        val decor = pro.window.decorView
        val message = shownText(decor, context.getString(R.string.something_went_wrong))
        val text = IntArray(2).also { message.getLocationInWindow(it) }.let { (x, y) -> Rect(x, y, x + message.width, y + message.height) }
        assertTrue(hidingLeavesPixels(decor, shownText(decor, "View plans").parent as View, text))
        // Back closes the message; the plans stay and their buttons work, and no Pro is granted.
        pro.onBackPressed()
        idle(3000)
        assertFalse(texts(pro).toString(), context.getString(R.string.something_went_wrong) in texts(pro))
        planButton(pro, "€9.99 / year*").performClick()
        repeat(100) { if (context.getString(R.string.something_went_wrong) !in texts(pro)) { idle(100); Thread.sleep(20) } }
        assertTrue(texts(pro).toString(), context.getString(R.string.something_went_wrong) in texts(pro))
        assertFalse(root.navigator.snapshot.isPro)
    }

    @Test
    fun theBatterySwitchShowsTheProSheetWhileUnpaidAndItsButtonOpensTheProScreen() {
        openSettings()
        tapRow("Features")
        tapRow("Home screen widget")
        tapRow("Show battery level")
        assertFalse(root.preferences.getBoolean("dralalio.launcher.key.SHOW_BATTERY", false))
        // The sheet's purchase button: "Get Pro" over its message.
        val button = findShown(settings.window.decorView) { it is TextView && it.text.startsWith("Get Pro\n") }.single()
        (button.parent as View).performClick().also { if (!it) button.performClick() }
        idle()
        proScreenStartedBy(settings)
        assertFalse(root.navigator.snapshot.isPro)
    }

    @Test
    fun aPurchaseTheStoreReportsWithAJwtTheVerifierRefusesDoesNotUnlockPro() {
        // A purchase stored earlier with a token that did not come from the backend's key.
        fun encode(text: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(text.toByteArray())
        val jwt = encode("""{"alg":"RS256","typ":"JWT"}""") + "." +
            encode("""{"iss":"launcher-backend","did":"some-device","exp":4102444800}""") + "." + encode("signature")
        Executors.newSingleThreadExecutor().submit {
            DatabaseProvider.createDatabase(context).apply {
                purchaseDao().insert(listOf(PurchaseEntitlement("token-1", "pro_subscription_yearly", 1_700_000_000_000, "GPA.1", jwt, 1 or 2 or 8)))
                close()
            }
        }.get()
        openSettings()
        tapRow("Get Pro")
        val pro = proScreenStartedBy(settings)
        UnpaidBillingClient.reportPurchase(
            """{"orderId":"GPA.1","packageName":"${context.packageName}","productId":"pro_subscription_yearly",""" +
                """"purchaseTime":1700000000000,"purchaseState":0,"purchaseToken":"token-1","acknowledged":true}"""
        )
        idle(3000)
        val stored = Executors.newSingleThreadExecutor().submit<List<PurchaseEntitlement>> { root.database.purchaseDao().getAll() }.get()
        assertEquals(listOf("token-1" to jwt), stored.map { it.token to it.jwt })
        assertFalse(root.navigator.snapshot.isPro)
        assertTrue(texts(pro).toString(), context.getString(R.string.purchase_verification_failed) in texts(pro))
    }
}

