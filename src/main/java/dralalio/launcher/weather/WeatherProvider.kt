/*
 * Keeps the launcher's at-a-glance weather preview current. It first restores a cached forecast
 * from the cache directory. On each time tick it re-renders the preview and starts a network
 * refresh once nextRefreshTime has passed. A refresh starts from the saved location, may switch to
 * the device's current location if the device has moved far enough, fetches new data off the main
 * thread, and passes it to setWeatherData, which stores it and rebuilds the screen. Preference
 * changes reload or clear the cache, and onboarding asks for a location while none is saved; the
 * listeners added in init are removed in onDestroy.
 */
package dralalio.launcher.weather

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.drawable.Drawable
import android.location.Location
import android.view.View

import app.purchase.ActivityResultHost as ActivityResultDispatcher
import app.purchase.permissions
import app.purchase.AnalyticsOptOut
import app.purchase.ErrorLogger
import app.purchase.AtAGlanceController
import app.purchase.DialogChoiceItem
import app.purchase.HomeEventDispatcher
import app.purchase.OnboardingFeature
import app.purchase.OnboardingProvider
import app.purchase.ResourceHelper
import app.purchase.WrappedDrawable

import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.LocationUtil
import dralalio.launcher.util.UrlLauncher

import com.google.android.gms.location.LocationServices

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WeatherProvider(
  private val screen: AtAGlanceController,
  val root: LauncherRoot
):
  HomeEventDispatcher.TickListener,
  ActivityResultDispatcher.ResultListener,
  SharedPreferences.OnSharedPreferenceChangeListener,
  OnboardingProvider {

  private val weatherManager = root.weather
  private val launcherContext = root.context

  /**
   * Location used by the most recent fetch attempt. It is recorded even when the fetch fails, and
   * the preference listener compares against it.
   */
  private var lastLocation: WeatherRange? = null
  /**
   * Wall-clock time after which a tick may start a network refresh. Zero makes the first tick
   * refresh at once.
   */
  internal var nextRefreshTime = 0L
  /**
   * Wall-clock time after which a tick recomputes the preview from weatherData without going to
   * the network.
   */
  private var nextUpdateTime = 0L

  /**
   * Counts onRefresh calls and picks which demo preview is shown.
   */
  private var ticks = 0
  private var refreshJob: Job? = null

  private var weatherForecast: WeatherForecast? = null

  internal var weatherData: WeatherData? = null

  init {
    root.launch {
      // The cache is loaded before any listener is registered, so nextRefreshTime already reflects
      // the cached data when ticks begin arriving.
      if (!AnalyticsOptOut.isCacheDisabled()) {
        val cachedWeather = withContext(Dispatchers.IO) {
          loadCachedWeather()
        }
        if (cachedWeather != null) {
          setWeatherData(cachedWeather)
        }
      }

      // Data created at time T is not refreshed until T plus 2 hours. With no cached data the
      // value is 0, so the immediate tick below starts a fetch.
      nextRefreshTime = getCurrentWeather()?.let { it.createdTimestamp + WEATHER_UPDATE_INTERVAL_MS } ?: 0L

      root.eventDispatcher.addListener(this@WeatherProvider)
      root.activityResultHost.addListener(this@WeatherProvider)
      root.preferences.registerOnSharedPreferenceChangeListener(this@WeatherProvider)
      // Runs one tick at once rather than waiting for the dispatcher's first tick.
      onTimeTick(System.currentTimeMillis())
    }
  }

  fun getCurrentWeather(): WeatherData? = weatherData

  suspend fun calculateNewWeather(savedLocation: WeatherRange): WeatherData? {
    // Suspends on the IO dispatcher until the network monitor reports a connection.
    withContext(Dispatchers.IO) { root.networkMonitor.awaitNetwork() }

    val currentLocation = if (!weatherManager.isDynamicLocation()) {
      null
    } else {
      getLocationIfTravelled(savedLocation)
    }
    val location = if (currentLocation != null) {
      // Converts the device fix to a WeatherRange, which is then used in place of the saved
      // location.
      WeatherRange(currentLocation.latitude.toFloat(), currentLocation.longitude.toFloat())
    } else savedLocation

    val newWeather = withContext(Dispatchers.IO) {
      fetchNewWeather(location)
    }

    lastLocation = location
    // The saved location is overwritten only when the fetch succeeded and a travelled location was
    // actually used.
    if (newWeather != null && currentLocation != null) {
      weatherManager.updateLocation(currentLocation)
    }
    return newWeather
  }

  // Returns the current location only if it is far enough away from the saved one.
  suspend fun getLocationIfTravelled(savedLocation: WeatherRange): Location? {
    val travelledLocation = requestCurrentLocationSilently(launcherContext) ?: return null

    val meters = FloatArray(1)
    // savedLocation.min is passed as the latitude and max as the longitude, the same order used
    // for the URL in openWeatherSite.
    Location.distanceBetween(
        savedLocation.min.toDouble(),
        savedLocation.max.toDouble(),
        travelledLocation.latitude,
        travelledLocation.longitude, meters)
    // The threshold is 100000 metres. A fix 50 km from the saved point returns null, so the saved
    // location is kept.
    return if (meters[0] < MIN_TRAVEL_DISTANCE_METERS) {
      null
    } else travelledLocation
  }

  suspend fun requestCurrentLocationSilently(context: Context): Location? {
    // Must be called on the main thread. Without location permission it returns null and never
    // prompts.
    LauncherUtil.assertMainThread()
    if (!root.permissions.hasLocationPermission()) return null

    val client = LocationServices.getFusedLocationProviderClient(context)
    // A cached last-known fix is used only if it is at most 2 hours old. Otherwise a fresh fix is
    // requested, and that fix is held to the same age limit.
    val recentLocation = LocationUtil.getLastLocation(client)
        ?.takeIf { it.time >= System.currentTimeMillis() - LOCATION_MAX_AGE_MS }
    if (recentLocation != null) return recentLocation

    val request = LocationUtil.createLocationRequest()
    return LocationUtil.getCurrentLocation(client, request)
        ?.takeIf { it.time >= System.currentTimeMillis() - LOCATION_MAX_AGE_MS }
  }

  private fun requestLocationPermission() {
    root.onboarding.update(OnboardingFeature.ENTER_LOCATION, this)
  }

  private fun refreshWeather() {
    // Offline ticks do nothing, so the refresh is retried on a later tick once the network is
    // connected.
    if (!root.networkMonitor.isConnected()) return

    val savedLocation = weatherManager.getSavedLocation()
    if (savedLocation == null) {
      requestLocationPermission()
      return
    }

    // Cancelling before relaunching means only one refresh job runs at a time.
    refreshJob?.cancel()
    refreshJob = root.launch {
      // Retries a failed download (RefreshWeatherCoroutine), then shows what it left.
      refreshWeather(savedLocation)
      // Re-renders with whatever weatherData holds after the refresh, whether new or unchanged.
      setWeatherData(weatherData)
    }
  }

  private fun reloadCache() {
    root.launch {
      val cachedWeather = withContext(Dispatchers.IO) {
        loadCachedWeather()
      }
      if (cachedWeather != null) {
        setWeatherData(cachedWeather)
      }
    }
  }

  private fun loadCachedWeather(): WeatherData? {
    val cacheFile = File(launcherContext.cacheDir, "weather")
    // The file's modification time stands for the data's creation time. A file written 13 hours
    // ago is past the 12-hour limit and is deleted.
    if (cacheFile.exists()) {
      val time = cacheFile.lastModified()
      if (System.currentTimeMillis() > time + CACHE_MAX_AGE_MS) {
        cacheFile.delete()
        return null
      }

      try {
        BufferedReader(InputStreamReader(FileInputStream(cacheFile), Charsets.UTF_8)).use {
          return parseWeather(it.readText(), time)
        }
      } catch (e: Exception) {
        ErrorLogger.logException(e)
      }

    }
    return null
  }

  internal fun parseWeather(text: String, time: Long): WeatherData? {
    return try {
      root.json.decodeFromString(WeatherData.serializer(), text)
          .apply {
            // Stamps the decoded data with the given time and the current unit setting.
            setCreatedTimestamp(weatherManager.usesMetricUnits(), time)
          }
    } catch (e: Exception) {
      ErrorLogger.logException(e)
      null
    }
  }

  fun setWeatherData(weatherData: WeatherData?) {
    this.weatherData = weatherData
    // The preview is the summary for the current moment. Passing null clears the preview.
    setWeatherPreview(weatherData?.getSummaryAt(System.currentTimeMillis()))
  }

  private fun setWeatherPreview(preview: WeatherForecast?) {
    weatherForecast = preview
    // Any new preview pushes the next preview recompute 15 minutes ahead.
    nextUpdateTime = System.currentTimeMillis() + REFRESH_INTERVAL_MS
    screen.rebuildInfo()
  }

  private fun onTimeTick(now: Long) {
    if (now > nextUpdateTime) {
      nextUpdateTime = REFRESH_INTERVAL_MS + now
      setWeatherPreview(weatherData?.getSummaryAt(now))
    }

    // Skips a new refresh while an earlier one is still running.
    if (now > nextRefreshTime && refreshJob?.isActive != true) {
      refreshWeather()
    }
  }

  /**
   * Clears the shown data at once, deletes the cache file off the main thread, then refreshes for
   * the new location.
   */
  private fun clearCache() {
    setWeatherData(null)
    root.launch {
      withContext(Dispatchers.IO) {
        val cacheFile = File(launcherContext.cacheDir, "weather")
        cacheFile.delete()
      }
      refreshWeather()
    }
  }

  internal fun saveWeatherCache(weatherData: String) {
    val cacheFile = File(launcherContext.cacheDir, "weather")

    // Overwrites the whole file. Its modification time becomes the age checked by
    // loadCachedWeather, and failures are only logged.
    try {
      BufferedWriter(OutputStreamWriter(FileOutputStream(cacheFile), Charsets.UTF_8)).use {
        it.write(weatherData)
      }
    } catch (e: Exception) {
      ErrorLogger.logException(e)
    }
  }

  fun openWeatherSite() {
    val weatherManager = weatherManager
    val location = weatherManager.getSavedLocation()
    // With no saved location there is nothing to open, so a not-available message is shown
    // instead.
    if (location == null) {
      ErrorLogger.showAppNotAvailable(launcherContext)
      return
    }
    val units = if (weatherManager.usesMetricUnits()) "ca12" else "us12"
    val uri = String.format("https://darksky.net/forecast/%s,%s/%s/%s", location.min, location.max, units, Locale.getDefault().language)
    UrlLauncher.openUrl(launcherContext, uri, null)
  }

  override fun onTick(time: Long) = onTimeTick(time)

  override fun onSharedPreferenceChanged(preferences: SharedPreferences?, key: String?) {
    // A null key returns early. Keys other than the two listed are ignored.
    when (key ?: return) {
      "dralalio.launcher.key.USE_METRIC_UNITS" -> reloadCache()
      "dralalio.launcher.key.WEATHER_LOCATION_LONG" -> {
        // When the saved location equals the one just fetched for, nothing has really changed, so
        // the cache is kept.
        if (weatherManager.getSavedLocation() == lastLocation) return
        clearCache()
        requestLocationPermission()
      }
    }
  }

  override fun createDialog(feature: OnboardingFeature, itemBuilder: DialogChoiceItem.ItemBuilder): DialogChoiceItem {
    val onClickListener = { _: DialogChoiceItem, _: View ->
      root.weather.registerActivityCallback()
    }

    // Only ENTER_LOCATION is supported; any other feature throws IllegalArgumentException.
    require(feature == OnboardingFeature.ENTER_LOCATION)
    return DialogChoiceItem(
        k = itemBuilder,
        id = dralalio.launcher.R.string.weather_enter_location,
        extras = dralalio.launcher.R.drawable.ic_location_on_24dp,
        clickListener = onClickListener
    )
  }

  override fun isFeaturePending(feature: OnboardingFeature): Boolean {
    require(feature == OnboardingFeature.ENTER_LOCATION)
    // The prompt stays pending until a location is saved.
    return root.weather.getSavedLocation() == null
  }

  override fun onPermissionResult(activity: Activity, requestCode: Int, permission: String, granted: Boolean): Boolean {
    return false
  }

  fun onResult() {}

  /**
   * Cycles through the demo previews as ticks grows. The list must be non-empty, because ticks % 0
   * throws ArithmeticException.
   */
  private fun getDemoPreview(): WeatherForecast? = weatherManager.getForecastPreviews().let { it[ticks % it.size] }

  fun getLocationOrSaved(): WeatherForecast? {
    // When this flag is on, demo previews are shown instead of the real forecast.
    val isPrivate = AnalyticsOptOut.isEnabled()
    return if (!isPrivate) weatherForecast else getDemoPreview()
  }

  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
    // Returning false leaves other request codes to other listeners; returning true marks this
    // result as handled.
    if (requestCode != LOCATION_REQUEST_CODE) {
      return false
    }

    weatherManager.requestCurrentLocation(activity, false)
    return true
  }

  override fun onRefresh() {
    // Advancing ticks shows the next demo preview on the rebuild.
    ticks += 1
    screen.rebuildInfo()
  }

  fun onDestroy() {
    refreshJob?.cancel()
    requestLocationPermission()
    // Undoes the three registrations made in init.
    root.eventDispatcher.removeListener(this)
    root.activityResultHost.removeListener(this)

    root.preferences.unregisterOnSharedPreferenceChangeListener(this)
  }

  /**
   * Immutable preview holding a temperature text and an optional icon resource, compared by value.
   */
  class WeatherForecast(
    private val displayTemperature: CharSequence?,
    private val iconRes: Int?
  ) {

    fun getText(): CharSequence? {
      return displayTemperature
    }

    fun getDrawable(context: Context): Drawable? {
      // A null or 0 resource id means no icon.
      return if (iconRes != null && iconRes != 0) ResourceHelper.getDrawable(context, iconRes) else null
    }

    fun getIcon(context: Context): Drawable? {
      val drawable = getDrawable(context)
      return drawable?.let {
        val wrappedDrawable = WrappedDrawable(it)
        wrappedDrawable.applyContext(context)
        // The icon is drawn at 70% of its size inside the wrapper.
        wrappedDrawable.setScale(0.7f)
        wrappedDrawable
      }
    }

    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      if (other !is WeatherForecast) return false

      if (displayTemperature != other.displayTemperature) return false
      if (iconRes != other.iconRes) return false

      return true
    }

    override fun hashCode(): Int {
      // Standard 31-multiplier hash over both fields, consistent with equals. A null field
      // contributes 0.
      var result = displayTemperature?.hashCode() ?: 0
      result = 31 * result + (iconRes?.hashCode() ?: 0)
      return result
    }

    override fun toString(): String {
      return "WeatherPreview(displayTemperature=$displayTemperature, iconRes=$iconRes)"
    }

  }

  companion object {
    /**
     * 900,000 ms, or 15 minutes, between preview recomputes.
     */
    private const val REFRESH_INTERVAL_MS = (15 * 60 * 1000).toLong()
    /**
     * 43,200,000 ms, or 12 hours, before the cache file is discarded.
     */
    private const val CACHE_MAX_AGE_MS = (12 * 60 * 60 * 1000).toLong()
    /**
     * 7,200,000 ms, or 2 hours, between network refreshes.
     */
    private const val WEATHER_UPDATE_INTERVAL_MS = (2 * 60 * 60 * 1000).toLong()
    private const val LOCATION_MAX_AGE_MS = (2 * 60 * 60 * 1000).toLong()
    private const val MIN_TRAVEL_DISTANCE_METERS = 100000f
    private const val LOCATION_REQUEST_CODE = 5403
  }
}
