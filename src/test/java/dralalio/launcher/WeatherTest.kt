package dralalio.launcher

import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.core.BootManager
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.settings.SettingsActivity
import dralalio.launcher.weather.WeatherProvider
import dralalio.launcher.weather.WeatherRange
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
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
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.io.IOException
import java.net.ServerSocket
import java.nio.file.Files
import java.time.Duration
import java.util.Locale

/**
 * Weather. Weather is Pro, so the fetch, cache and agenda are driven from behind the gate (a WeatherProvider
 * built by the test, as the at-a-glance controller builds it for Pro users); the location search and the settings sheet
 * run through the UI. The replacement backend (stubs/backend.py) answers from the test's own data folder.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [WeatherTest.PlacesGeocoder::class])
class WeatherTest {

    private val port = ServerSocket(0).use { it.localPort }
    private val data = Files.createTempDirectory("weather-data").toFile()
    private var backend: Process? = null
    private val context get() = RuntimeEnvironment.getApplication()
    private lateinit var home: dralalio.launcher.ui.HomeActivity
    private lateinit var root: LauncherRoot
    private val decor get() = (root.currentActivity ?: home).window.decorView
    private val cache get() = File(context.cacheDir, "weather")

    @Before
    fun start() {
        writeForecast(21f)
        startBackend()
    }

    /** Home started (the host's part), the app pointed at the backend, the test's sign-in token, °C, the device online. */
    private fun startHomeWithBackend() {
        home = startHome()
        root = LauncherApplication.obtainRootScreen(home)!!
        root.preferences.edit().putString("dralalio.launcher.key.BACKEND_URL", "http://127.0.0.1:$port")
            .putBoolean("dralalio.launcher.key.USE_METRIC_UNITS", true).commit()
        root.http.token = "token-of-the-test"
        setOnline(true)
    }

    @After
    fun stop() {
        PlacesGeocoder.offline = false
        backend?.destroy()
        data.deleteRecursively()
    }

    @Test
    fun aPlaceFoundByNameIsSavedAndItsForecastShowsInTheAgendaInTheChosenUnits() {
        startHomeWithBackend()
        PlacesGeocoder.places = listOf(address("Berlin", 52.52, 13.405, "Unter den Linden 1, Berlin"))
        openFixedLocationSearch()
        search("berlin")
        waitFor { shown("Unter den Linden 1, Berlin") }
        tap("OK")
        assertEquals(WeatherRange(52.52f, 13.405f), root.weather.getSavedLocation())
        assertEquals("Berlin", root.weather.getLocationName())

        val provider = WeatherProvider(root.gestures, root)
        waitFor { provider.getCurrentWeather() != null }
        assertEquals(WeatherProvider.WeatherForecast("21°", R.drawable.ic_rain), provider.getLocationOrSaved())
        root.onboarding.addFlag(2L) // the agenda's tip was seen
        root.taskRunner.showCalendarWidget(provider)
        idle()
        assertTrue(shown("21°"))
        assertTrue(shown("21° / 21°"))

        // Imperial: the cached forecast is read again in °F.
        root.weather.showLocationChooser()
        idle()
        tap("Imperial (°F)")
        waitFor { provider.getLocationOrSaved()?.getText() == "70°" }
        root.taskRunner.showCalendarWidget(provider)
        idle()
        assertTrue(shown("70° / 70°"))
    }

    @Test
    fun theCacheServesWithinTwoHoursAndAHomeTickRefreshesWhatWasDueOffline() {
        startHomeWithBackend()
        saveBerlin()
        setOnline(false)
        val first = WeatherProvider(root.gestures, root)
        idle()
        assertNull(first.getCurrentWeather())
        // Online again: the next minute tick of home fetches.
        setOnline(true)
        context.sendBroadcast(Intent(Intent.ACTION_TIME_TICK))
        waitFor { first.getCurrentWeather() != null }
        assertEquals("21°", first.getLocationOrSaved()?.getText())
        first.onDestroy()

        // The server's forecast changes; a start one hour later shows the cache and a tick doesn't fetch.
        writeForecast(25f)
        cache.setLastModified(System.currentTimeMillis() - 3_600_000)
        val second = WeatherProvider(root.gestures, root)
        waitFor { second.getCurrentWeather() != null }
        context.sendBroadcast(Intent(Intent.ACTION_TIME_TICK))
        idle()
        assertEquals("21°", second.getLocationOrSaved()?.getText())
        second.onDestroy()

        // A cache older than two hours is shown and refreshed; one older than twelve hours is dropped.
        cache.setLastModified(System.currentTimeMillis() - 7_500_000)
        val third = WeatherProvider(root.gestures, root)
        waitFor { third.getLocationOrSaved()?.getText() == "25°" }
        third.onDestroy()
        cache.setLastModified(System.currentTimeMillis() - 13 * 3_600_000L)
        setOnline(false)
        val fourth = WeatherProvider(root.gestures, root)
        waitFor { !cache.exists() }
        assertNull(fourth.getCurrentWeather())
    }

    @Test
    fun theFetchNeedsTheSignInTokenAndRetriesAServerThatIsDown() {
        startHomeWithBackend()
        saveBerlin()
        root.http.token = null
        val untokened = WeatherProvider(root.gestures, root)
        idle()
        assertNull(untokened.getCurrentWeather())
        untokened.onDestroy()

        backend!!.destroy()
        backend!!.waitFor()
        root.http.token = "token-of-the-test"
        val provider = WeatherProvider(root.gestures, root)
        idle()
        assertNull(provider.getCurrentWeather())
        startBackend()
        waitFor { provider.getCurrentWeather() != null }
        assertEquals("21°", provider.getLocationOrSaved()?.getText())
    }

    @Test
    fun theLocationSearchShowsItsErrors() {
        startHomeWithBackend()
        PlacesGeocoder.places = listOf(address("Berlin", 52.52, 13.405, "Unter den Linden 1, Berlin"))
        openFixedLocationSearch()
        search("Atlantis")
        waitFor { field().error?.toString() == "No place found" }
        PlacesGeocoder.offline = true
        search("Berlin")
        waitFor { field().error?.toString() == "No network connection" }
        assertNull(root.weather.getSavedLocation())
        root.dialogManager.dismissCurrent(false)
        idle()

        // Without a network the location choice opens no search, only its error.
        setOnline(false)
        root.weather.registerActivityCallback()
        idle()
        assertTrue(shown("Weather location"))
        assertTrue(shown("No network connection"))
        assertFalse(shown("Fixed location"))
    }

    @Test
    fun theEnableToggleOfTheWeatherSettingsOffersProWhileUnpaid() {
        // Home's settings action; settings comes to the front and home stops.
        installSampleApps(File("src/test/resources/sample-apps.txt"))
        val homeIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setPackage(context.packageName)
        val homeController = Robolectric.buildActivity(dralalio.launcher.ui.HomeActivity::class.java, homeIntent).setup()
        root = LauncherApplication.obtainRootScreen(context)!!
        repeat(500) { if (BootManager.readBootState(root.preferences) != 1) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) } }
        homeController.get().openSettings()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(homeController.get()).nextStartedActivity).setup().get()
        homeController.pause().stop()
        idle()
        for (title in listOf("Features", "Home screen widget", "Weather")) tapRow(settings.window.decorView, title)
        val sheet = settings.window.decorView
        shownText(sheet, "Shows the current weather on the home screen.")
        // Unpaid, the enable toggle's place holds the Pro offer, which opens the Pro screen.
        shownText(sheet, "Get Pro\nPreview of a Pro feature").performClick()
        idle()
        assertEquals("dralalio.launcher.purchase.ui.PurchaseProActivity", shadowOf(settings).nextStartedActivity.component?.className)
        assertFalse(root.weather.computeWeatherEnabled())
    }

    @Test
    fun choosingTheAutomaticLocationAsksForTheLocationPermission() {
        startHomeWithBackend()
        root.weather.registerActivityCallback()
        idle()
        tap("Automatic")
        val request = shadowOf(root.currentActivity ?: home).lastRequestedPermission
        assertEquals(listOf(android.Manifest.permission.ACCESS_FINE_LOCATION), request?.requestedPermissions?.toList())
    }

    /** The device's geocoder (the host's part): Robolectric's own shadow answers only the listener form on SDK 35. */
    @Implements(Geocoder::class)
    class PlacesGeocoder {
        companion object {
            var places: List<Address> = emptyList()
            var offline = false
            @JvmStatic @Implementation fun isPresent() = true
        }

        @Implementation
        fun getFromLocationName(name: String, max: Int): List<Address> =
            if (offline) throw IOException("geocoder service unreachable") else places.filter { it.locality.equals(name, true) }.take(max)

        @Implementation
        fun getFromLocation(lat: Double, long: Double, max: Int): List<Address> = places.take(max)
    }

    private fun address(locality: String, lat: Double, long: Double, line: String) =
        Address(Locale.ENGLISH).apply { this.locality = locality; latitude = lat; longitude = long; setAddressLine(0, line) }

    /** The backend's data: the nearest stored place answers, each hour and day the same. */
    private fun writeForecast(berlin: Float) {
        fun place(name: String, lat: Double, long: Double, t: Float, icon: String) = """{"name": "$name", "lat": $lat, "long": $long,
            "utcOffsetHours": 0, "hours": [${List(24) { """{"temperature": $t, "icon": "$icon", "precipProbability": 0.1}""" }.joinToString()}],
            "days": [{"temperatureShift": 0, "icon": "$icon", "precipProbability": 0.1}]}"""
        File(data, "weather.json").writeText("""{"places": [${place("Berlin", 52.52, 13.405, berlin, "rain")},
            ${place("Sydney", -33.87, 151.21, 30f, "clear-day")}], "summaries": {"en": {}}}""")
    }

    /** Starts stubs/backend.py on the test's port; it prints its address once it listens. */
    private fun startBackend() {
        backend = ProcessBuilder("python3", "stubs/backend.py", "--port", "$port", "--data", data.path).start()
            .also { it.inputStream.bufferedReader().readLine() }
    }

    private fun saveBerlin() {
        root.preferences.edit().putFloat("dralalio.launcher.key.WEATHER_LOCATION_LAT", 52.52f)
            .putFloat("dralalio.launcher.key.WEATHER_LOCATION_LONG", 13.405f).commit()
    }

    /** The device's network (the host's part): the active network with or without internet access. */
    private fun setOnline(online: Boolean) {
        val manager = context.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (online) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /** Lets the looper run (server calls and the geocoder run on other threads) until [done]. */
    private fun waitFor(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < deadline) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)).also { Thread.sleep(20) }
        assertTrue(done())
    }

    private fun shown(text: String) = findShown(decor) { it is TextView && it.text.toString() == text }.isNotEmpty()

    private fun field() = findShown(decor) { it is EditText }.single() as EditText

    /** What the settings sheet's location row (and enabling weather without a place) calls, then "Fixed location". */
    private fun openFixedLocationSearch() {
        root.weather.registerActivityCallback()
        idle()
        tap("Fixed location")
    }

    private fun search(query: String) = field().run { setText(query); onEditorAction(EditorInfo.IME_ACTION_GO) }

    /** Taps the shown row or button that reads [text]. */
    private fun tap(text: String) {
        var view: View = shownText(decor, text)
        while (!view.isClickable) view = view.parent as View
        view.performClick().also { idle() }
    }

    /** Scrolls the settings list to the row titled [title] and taps it. */
    private fun tapRow(decor: View, title: String) {
        val list = findShown(decor) { it is RecyclerView }.last() as RecyclerView
        tapListRow(list, title)
    }
}
