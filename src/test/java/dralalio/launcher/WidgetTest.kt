package dralalio.launcher

import android.app.Activity
import android.app.Instrumentation
import android.appwidget.AppWidgetHost
import android.appwidget.AppWidgetHostView
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.LauncherApps
import android.os.Bundle
import android.os.Looper
import android.os.Process
import android.os.UserHandle
import android.os.UserManager
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.settings.SettingsActivity
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.widget.LauncherWidgetItem
import dralalio.launcher.widget.WidgetPreviewScreen
import dralalio.launcher.widget.WidgetRecord
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAppWidgetHost
import org.robolectric.util.ReflectionHelpers
import java.time.Duration
import java.util.concurrent.Executors

/**
 * Home widgets: settings open the widget list, which lists the installed providers per app; choosing one binds
 * a new id (asking for the bind permission when needed, then running the provider's configure activity), stores the
 * widget and shows it on home; its options change its width and the clock; removing it deletes the row and frees the id.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [RecordingWidgetHost::class])
class WidgetTest {

    private val context get() = RuntimeEnvironment.getApplication()
    private val root get() = LauncherApplication.obtainRootScreen(context)!!
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /** Lets the database work on the IO threads finish and its results reach the main thread. */
    private fun settle() = repeat(25) { idle(); Thread.sleep(20) }

    private val forecast = ComponentName("com.example.weather", "com.example.weather.ForecastWidget")

    /** A widget provider of the weather sample app, as the system lists it. */
    private fun installWidget(name: String, label: String, configure: ComponentName? = null): AppWidgetProviderInfo {
        val info = AppWidgetProviderInfo().apply {
            provider = ComponentName("com.example.weather", name)
            providerInfo = ActivityInfo().apply {
                packageName = "com.example.weather"
                this.name = name
                nonLocalizedLabel = label
                applicationInfo = context.packageManager.getApplicationInfo(packageName, 0)
            }
            this.configure = configure
            minWidth = 200
            minHeight = 100
        }
        shadowOf(AppWidgetManager.getInstance(context)).addInstalledProvider(info)
        shadowOf(AppWidgetManager.getInstance(context)).addInstalledProvidersForProfile(Process.myUserHandle(), info)
        // The system's per-user app record of the provider's app (LauncherApps), which the sample apps' install lacks.
        shadowOf(context.getSystemService(LauncherApps::class.java))
            .addApplicationInfo(Process.myUserHandle(), "com.example.weather", info.providerInfo.applicationInfo)
        return info
    }

    /** The launcher's widget host (its shadow records the freed ids); it hands out the id 42. */
    private fun host(): RecordingWidgetHost =
        Shadow.extract<RecordingWidgetHost>(ReflectionHelpers.getField<AppWidgetHost>(root.widgets2, "appWidgetHost"))
            .apply { setAppWidgetIdToAllocate(42) }

    /** Taps the row (or button) that shows [text]. */
    private fun tap(shown: View, text: String) {
        repeat(10) { if (findShown(shown) { it is TextView && it.text.toString() == text }.isEmpty()) settle() }
        var view: View = shownText(shown, text)
        while (!view.isClickable && view.parent !is RecyclerView) view = view.parent as View
        view.performClick()
        settle()
    }

    private fun widgetRows(): List<WidgetRecord> = Executors.newSingleThreadExecutor().submit<List<WidgetRecord>> {
        root.database.entryRegistry().getEntries().toList()
    }.get()

    private fun homeWidget() = root.actionMenu.homeWidget.current as LauncherWidgetItem?

    /** Home with the widget list open (as settings open it), where the weather app's only widget is chosen. */
    private fun chooseWidget(activity: HomeActivity, allowBind: Boolean) {
        shadowOf(AppWidgetManager.getInstance(context)).setAllowedToBindAppWidgets(allowBind)
        root.homeScreen.pushScreen(WidgetPreviewScreen(root))
        settle()
        tap(activity.window.decorView, "Weather")
    }

    /** The activity the launcher started for a result: its request code and the widget id it names. */
    private fun asked(activity: HomeActivity, requestCode: Int, action: String): Intent {
        val asked = shadowOf(activity).nextStartedActivityForResult
        assertEquals(requestCode, asked.requestCode)
        assertEquals(action, asked.intent.action)
        assertEquals(42, asked.intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
        return asked.intent
    }

    private fun answer(activity: HomeActivity, asked: Intent, result: Int) {
        shadowOf(activity).receiveResult(asked, result, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 42))
        settle()
    }

    @Test
    fun settingsOpenTheWidgetListAndTheChosenWidgetIsStoredAndShownOnHome() {
        val home = startHome()
        installWidget(forecast.className, "Forecast")
        installWidget("com.example.weather.RadarWidget", "Radar").minHeight = 50
        openSettingsRow(home, "Features", "Home screen widget", "Add widget")
        assertTrue(root.homeScreen.key is WidgetPreviewScreen)
        tap(home.window.decorView, "Weather")
        shownText(home.window.decorView, "Radar")
        tap(home.window.decorView, "Forecast")
        val row = widgetRows().single()
        assertEquals(forecast, ComponentName(row.packageName, row.className))
        assertEquals(42, row.screenId)
        assertEquals(listOf(42), AppWidgetManager.getInstance(context).getAppWidgetIds(forecast).toList())
        assertEquals(row.widgetId, homeWidget()!!.id.id)
        root.homeScreen.showFab()
        settle()
        assertEquals(listOf(42), findShown(home.window.decorView) { it is AppWidgetHostView }.map { (it as AppWidgetHostView).appWidgetId })
    }

    /** Home's settings action, then the settings rows titled [titles] in turn. */
    private fun openSettingsRow(home: HomeActivity, vararg titles: String) {
        host()
        shadowOf(AppWidgetManager.getInstance(context)).setAllowedToBindAppWidgets(true)
        home.openSettings()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        idle()
        for (title in titles) {
            val list = findShown(settings.window.decorView) { it is RecyclerView }.last() as RecyclerView
            for (i in 0 until 30) {
                if (findShown(list) { it is TextView && it.text.toString() == title }.isNotEmpty()) break
                list.scrollBy(0, list.height / 2)
                idle()
            }
            tap(list, title)
        }
        assertTrue(settings.isFinishing)
    }

    @Test
    fun theHostListensWhileHomeIsShown() {
        val activity = startHome()
        val host = host()
        assertTrue(host.isListening)
        Instrumentation().callActivityOnStop(activity)
        assertFalse(host.isListening)
        Instrumentation().callActivityOnStart(activity)
        assertTrue(host.isListening)
    }

    @Test
    fun aRefusedBindAsksForThePermissionAndOnlyAGrantAddsTheWidget() {
        val activity = startHome()
        val host = host()
        installWidget(forecast.className, "Forecast")
        chooseWidget(activity, allowBind = false)
        answer(activity, asked(activity, 5398, AppWidgetManager.ACTION_APPWIDGET_BIND), Activity.RESULT_CANCELED)
        assertEquals(emptyList<WidgetRecord>(), widgetRows())
        assertEquals(null, homeWidget())
        assertEquals(listOf(42), host.deleted)

        chooseWidget(activity, allowBind = false)
        answer(activity, asked(activity, 5398, AppWidgetManager.ACTION_APPWIDGET_BIND), Activity.RESULT_OK)
        assertEquals(42, widgetRows().single().screenId)
        assertEquals(42, homeWidget()!!.getWidgetId())
    }

    @Test
    fun aProviderWithAConfigureActivityIsAddedOnlyWhenItsConfigurationEndsWithOk() {
        val activity = startHome()
        val host = host()
        installWidget(forecast.className, "Forecast", configure = ComponentName("com.example.weather", "com.example.weather.Setup"))
        chooseWidget(activity, allowBind = true)
        answer(activity, asked(activity, 5397, AppWidgetManager.ACTION_APPWIDGET_CONFIGURE), Activity.RESULT_CANCELED)
        assertEquals(emptyList<WidgetRecord>(), widgetRows())
        assertEquals(listOf(42), host.deleted)

        chooseWidget(activity, allowBind = true)
        answer(activity, asked(activity, 5397, AppWidgetManager.ACTION_APPWIDGET_CONFIGURE), Activity.RESULT_OK)
        assertEquals(42, widgetRows().single().screenId)
    }

    /** A long press on the widget on home (its host view hands it to the widget's row) opens its options; one is tapped. */
    private fun openWidgetOptions(activity: HomeActivity) {
        root.homeScreen.showFab()
        settle()
        val widget = findShown(activity.window.decorView) { it is AppWidgetHostView }.single()
        assertTrue((widget.parent as View).performLongClick())
        settle()
    }

    private fun widgetOption(activity: HomeActivity, option: String) {
        openWidgetOptions(activity)
        tap(activity.window.decorView, option)
    }

    @Test
    fun theOptionsFillTheScreenWidthReplaceTheClockAndRemoveTheWidgetFreeingItsId() {
        val activity = startHome()
        val host = host()
        installWidget(forecast.className, "Forecast")
        chooseWidget(activity, allowBind = true)
        val decor = activity.window.decorView

        widgetOption(activity, "Fill the screen width")
        tap(decor, "Enable")
        assertEquals(1, homeWidget()!!.getResizeMode())
        assertEquals(1, widgetRows().single().cellX)

        widgetOption(activity, "Replace the clock")
        tap(decor, "Enable")
        assertTrue(root.preferences.getBoolean("dralalio.launcher.key.SWAP_CLOCK_WITH_WIDGET", false))

        widgetOption(activity, "Resize widget")
        tap(decor, "OK")

        widgetOption(activity, "Remove widget")
        shownText(decor, "Remove this widget?")
        tap(decor, "OK")
        assertEquals(emptyList<WidgetRecord>(), widgetRows())
        assertEquals(null, homeWidget())
        assertEquals(listOf(42), host.deleted)
        // Without the widget the clock is back in its place.
        assertFalse(root.preferences.getBoolean("dralalio.launcher.key.SWAP_CLOCK_WITH_WIDGET", false))
        // Another widget of the same app shows on home like the first.
        host.setAppWidgetIdToAllocate(43)
        chooseWidget(activity, allowBind = true)
        root.homeScreen.showFab()
        settle()
        assertEquals(listOf(43), findShown(decor) { it is AppWidgetHostView }.map { (it as AppWidgetHostView).appWidgetId })
    }

    @Test
    fun theWidgetListShowsTheWidgetsOfAnAppInTheWorkProfile() {
        val home = startHome()
        val work = UserHandle.of(10)
        shadowOf(context.getSystemService(UserManager::class.java)).addUserProfile(work)
        // An app installed in the work profile only (its uid is of user 10).
        val app = ApplicationInfo().apply { packageName = "com.example.office"; nonLocalizedLabel = "Office"; uid = 1010200 }
        shadowOf(AppWidgetManager.getInstance(context)).addInstalledProvidersForProfile(work, AppWidgetProviderInfo().apply {
            provider = ComponentName("com.example.office", "com.example.office.TasksWidget")
            providerInfo = ActivityInfo().apply { packageName = "com.example.office"; name = "com.example.office.TasksWidget"; applicationInfo = app }
            minWidth = 200
            minHeight = 100
        })
        shadowOf(context.getSystemService(LauncherApps::class.java)).addApplicationInfo(work, "com.example.office", app)
        root.homeScreen.pushScreen(WidgetPreviewScreen(root))
        settle()
        shownText(home.window.decorView, "Office")
    }

    @Test
    fun afterHomeWasLeftAndShownAgainTheWidgetsOptionsShowItsIcon() {
        val activity = startHome()
        host()
        installWidget(forecast.className, "Forecast")
        chooseWidget(activity, allowBind = true)
        // An app was opened from home and closed again.
        Instrumentation().callActivityOnStop(activity)
        Instrumentation().callActivityOnStart(activity)
        openWidgetOptions(activity)
        // The options sheet above the widget: its header shows the widget's icon.
        val sheet = findShown(activity.window.decorView) { it.id == R.id.recycler_view_2 }.single().parent as View
        assertNotNull(sheet.findViewById<ImageView>(R.id.icon_image_view).drawable)
    }
}

/**
 * The system's side of the launcher's widget host: a freed id is recorded, and the provider's configure activity is
 * started for the launcher's result as the system does.
 */
@Implements(AppWidgetHost::class)
class RecordingWidgetHost : ShadowAppWidgetHost() {
    val deleted = mutableListOf<Int>()

    @Implementation
    fun deleteAppWidgetId(appWidgetId: Int) {
        deleted += appWidgetId
    }

    @Implementation
    fun startAppWidgetConfigureActivityForResult(activity: Activity, appWidgetId: Int, intentFlags: Int, requestCode: Int, options: Bundle?) {
        activity.startActivityForResult(Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId), requestCode, options)
    }
}
