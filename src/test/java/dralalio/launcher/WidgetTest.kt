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
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.widget.LauncherWidgetItem
import dralalio.launcher.widget.SecondaryWidgetPreviewScreen
import dralalio.launcher.widget.WidgetRecord
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers
import java.time.Duration
import java.util.concurrent.Executors

/**
 * Home widgets (issue 8): the picker lists an installed provider; choosing it binds a new id, stores the widget and
 * shows it on home; removing it deletes the row and frees the id.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WidgetTest {

    private val context get() = RuntimeEnvironment.getApplication()
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /** Lets the database work on the IO threads finish and its results reach the main thread. */
    private fun settle() = repeat(25) { idle(); Thread.sleep(20) }

    private val weather = ComponentName("com.example.weather", "com.example.weather.ForecastWidget")

    /** The weather sample app's widget provider, as the system lists it. */
    private fun installWeatherWidget(): AppWidgetProviderInfo {
        val info = AppWidgetProviderInfo().apply {
            provider = weather
            providerInfo = ActivityInfo().apply {
                packageName = "com.example.weather"
                name = "com.example.weather.ForecastWidget"
                nonLocalizedLabel = "Forecast"
                applicationInfo = context.packageManager.getApplicationInfo(packageName, 0)
            }
            minWidth = 200
            minHeight = 100
        }
        shadowOf(AppWidgetManager.getInstance(context)).addInstalledProvider(info)
        return info
    }

    private fun rowOf(view: View): View {
        var row = view
        while (row.parent !is RecyclerView) row = row.parent as View
        return row
    }

    private fun widgetRows(): List<WidgetRecord> {
        val root = LauncherApplication.obtainRootScreen(context)!!
        return Executors.newSingleThreadExecutor().submit<List<WidgetRecord>> {
            root.database.entryRegistry().getEntries().toList()
        }.get()
    }

    /** Home with the weather widget installed; the picker (what a per-app widget row opens) shows it, and it is chosen. */
    private fun chooseWeatherWidget(allowBind: Boolean): HomeActivity {
        val activity = startHome()
        val info = installWeatherWidget()
        shadowOf(AppWidgetManager.getInstance(context)).setAllowedToBindAppWidgets(allowBind)
        val root = LauncherApplication.obtainRootScreen(activity)!!
        root.homeScreen.pushScreen(SecondaryWidgetPreviewScreen(root, listOf(info)))
        settle()
        rowOf(shownText(activity.window.decorView, "Forecast")).performClick()
        settle()
        return activity
    }

    private fun boundIds() = AppWidgetManager.getInstance(context).getAppWidgetIds(weather).toList()

    @Test
    fun choosingTheListedProviderBindsItStoresItAndShowsItOnHome() {
        val activity = chooseWeatherWidget(allowBind = true)
        val row = widgetRows().single()
        assertEquals(weather, ComponentName(row.packageName, row.className))
        assertEquals(listOf(row.screenId), boundIds())
        val root = LauncherApplication.obtainRootScreen(context)!!
        assertEquals(row.widgetId, (root.actionMenu.homeWidget.current as LauncherWidgetItem).id.id)
        root.homeScreen.showFab()
        settle()
        assertEquals(listOf(row.screenId), findShown(activity.window.decorView) { it is AppWidgetHostView }.map { (it as AppWidgetHostView).appWidgetId })
    }

    @Test
    fun theHostListensWhileHomeIsShown() {
        val activity = startHome()
        val host = shadowOf(ReflectionHelpers.getField<AppWidgetHost>(LauncherApplication.obtainRootScreen(activity)!!.widgets2, "appWidgetHost"))
        assertTrue(host.isListening)
        Instrumentation().callActivityOnStop(activity)
        assertFalse(host.isListening)
        Instrumentation().callActivityOnStart(activity)
        assertTrue(host.isListening)
    }

    @Test
    fun removingTheWidgetDeletesItsRow() {
        val activity = chooseWeatherWidget(allowBind = true)
        val root = LauncherApplication.obtainRootScreen(context)!!
        (root.actionMenu.homeWidget.current as LauncherWidgetItem).onRemove(root)
        settle()
        shownText(activity.window.decorView, "OK").performClick()
        settle()
        assertEquals(emptyList<WidgetRecord>(), widgetRows())
        assertEquals(null, root.actionMenu.homeWidget.current)
    }

    @Test
    fun aCancelledBindAddsNothing() {
        val activity = chooseWeatherWidget(allowBind = false)
        val asked = shadowOf(activity).nextStartedActivityForResult
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_BIND, asked.intent.action)
        val id = asked.intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1)
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        assertEquals(emptyList<WidgetRecord>(), widgetRows())
        settle()
        assertEquals(null, LauncherApplication.obtainRootScreen(context)!!.actionMenu.homeWidget.current)
    }
}
