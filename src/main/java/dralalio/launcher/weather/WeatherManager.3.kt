package dralalio.launcher.weather

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.IntentSender
import android.content.SharedPreferences
import android.location.Address
import android.location.Geocoder
import android.location.Location
import androidx.core.content.edit
import app.purchase.AppUtils
import app.ErrorNotifier
import app.purchase.PermissionState
import app.purchase.ThemingManager
import dralalio.launcher.R
import dralalio.launcher.core.LauncherScreen
import dralalio.launcher.dialog.ChoiceSheet
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.LocationUtil
import dralalio.launcher.util.SwitchCaseException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import java.lang.ref.WeakReference
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WeatherManager(private val appContainer: LauncherScreen) {

    /**
     * Prompts only when weather is enabled and available but no coordinates are stored.
     */
    fun shouldShowLocationPrompt(): Boolean =
        computeWeatherEnabled() && !hasSavedLocation()

    fun getLocationName(): String {
        val c = context()
        val loc = preferences()
            .getString("dralalio.launcher.key.WEATHER_LOCATION_NAME", null)
        // Whether a name is stored, not whether coordinates are, decides which summary is shown.
        return when {
            loc != null -> {
                val dynamic = preferences()
                    .getBoolean("dralalio.launcher.key.WEATHER_LOCATION_IS_DYNAMIC", false)
                if (dynamic) {
                    appContainer.getContext().getString(
                        R.string.concatenation_dot,
                        c.getText(R.string.weather_location_automatic),
                        loc
                    )
                } else loc
            }
            else -> c.getString(R.string.pref_weather_location_summary_none)
        }
    }

    fun usesMetricUnits(): Boolean =
        preferences().getBoolean("dralalio.launcher.key.USE_METRIC_UNITS", isMetricLocale())

    fun isDynamicLocation(): Boolean =
        preferences().getBoolean("dralalio.launcher.key.WEATHER_LOCATION_IS_DYNAMIC", false)

    fun getForecastPreviews(): List<WeatherAdapter.WeatherForecast> {
        val useMetric = usesMetricUnits()
        // Preview temperatures are Celsius and converted when imperial. For example, 28 becomes
        // 82.4, shown as "82°", and -2 becomes 28.4, shown as "28°".
        return listOf(
            Pair(28f, "clear-day"),
            Pair(16f, "rain"),
            Pair(12f, "wind"),
            Pair(22f, "clear-night"),
            Pair(26f, "partly-cloudy-day"),
            Pair(-2f, "snow"),
            Pair(10f, "partly-cloudy-night"),
            Pair(18f, "cloudy"),
            Pair(0f, "sleet"),
            Pair(3f, "fog"),
        ).map { (day, icon) ->
            WeatherAdapter.WeatherForecast(
                formatTemperature(if (useMetric) day else celsiusToFahrenheit(day)),
                getIconRes(icon),
            )
        }
    }

    private fun computeWeatherEnabled(): Boolean =
        preferences().getBoolean("dralalio.launcher.key.WEATHER_ENABLED", false) &&
                appContainer.getNavigator().getSettings().isWeatherAvailable()

    // Countries that do not use the metric system by default
    private fun isMetricLocale(): Boolean {
        // An empty country code counts as metric.
        val c = Locale.getDefault().country
        return !arrayOf("US", "LR", "MM").contains(c)
    }

    private fun preferences(): SharedPreferences = appContainer.getSharedPreferences()

    fun setDynamicLocation(dynamic: Boolean) {
        preferences().edit {
            putBoolean("dralalio.launcher.key.WEATHER_LOCATION_IS_DYNAMIC", dynamic)
        }
    }

    private fun saveAddress(address: Address) {
        saveCoordinates(address.latitude, address.longitude, AppUtils.getLocalityName(address))
    }

    private fun saveCoordinates(lat: Double, lon: Double, name: String?) {
        // Narrowing to Float keeps about five decimal places at longitudes near 180, roughly metre
        // precision.
        saveLocation(lat.toFloat(), lon.toFloat(), name)
    }

    private fun saveLocation(lat: Float, long: Float, name: String?) {
        preferences().edit {
            putString("dralalio.launcher.key.WEATHER_LOCATION_NAME", name)
            putFloat("dralalio.launcher.key.WEATHER_LOCATION_LAT", lat)
            putFloat("dralalio.launcher.key.WEATHER_LOCATION_LONG", long)
        }
    }

    private fun context(): Context = appContainer.getContext()

    suspend fun updateLocation(location: Location) {
        applyLocation(location.latitude, location.longitude)
    }

    private suspend fun applyLocation(lat: Double, long: Double) {
        val name = withContext(Dispatchers.FGgyjYGLenoiycNPPuLjVDQv()) {
            reverseGeocode(lat, long)?.let { AppUtils.getLocalityName(it) }
        }
        // Coordinates are saved even when the name is null. getLocationName then shows the "none"
        // summary although getSavedLocation returns a location.
        saveCoordinates(lat, long, name)
    }

    fun registerActivityCallback() {
        appContainer.getActivityHolder().withActivity { activity ->
            activity.get()?.let {
                checkLocationSettings(it)
            }
        }
    }

    // -1 marks unset coordinates
    fun clearLocation() {
        saveLocation(-1f, -1f, null)
    }

    private fun chooseDynamicLocation(activity: Activity) {
        // The coroutine may wait on the permission prompt. If the activity is gone by then, no
        // location is requested, though the flag is still set.
        val activityRef = WeakReference(activity)
        appContainer.launch {
            val result = appContainer.getPermissionManager()
                .requestPermission(Manifest.permission.ACCESS_FINE_LOCATION)
            // The dynamic flag is written before acting on the result, so any result other than
            // GRANTED turns dynamic mode off.
            setDynamicLocation(result == PermissionState.GRANTED)
            when (result) {
                PermissionState.GRANTED -> activityRef.get()
                    ?.let { requestCurrentLocation(it) }

                PermissionState.DENIED_FOREVER ->
                    appContainer.getPermissionManager()
                        .requestPermissionOn(
                            appContainer,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            R.string.dialog_permission_required_location_weather,
                        )

                else -> {
                }
            }
        }
    }

    private fun findLocations(name: String): List<Address>? {
        val geocoder = Geocoder(context(), Locale.getDefault())
        return try {
            geocoder
                .getFromLocationName(name, 3)
                .filter {
                    // Entries without coordinates or a locality name are dropped because saving
                    // needs both. Null means the lookup threw; an empty list means nothing
                    // matched.
                    it.hasLatitude() && it.hasLongitude() &&
                            !AppUtils.getLocalityName(it).isNullOrEmpty()
                }
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    fun promptLocationChoice() {
        appContainer.getDialogManager().showDialog(
            content = WeatherSettingsDialog(this),
        )
    }

    private fun showLocationDialogInternal(activity: Activity) {
        appContainer.getDialogManager().showDialog(
            content = ChooseFixedLocationDialog(this, activity),
        )
    }

    private fun checkLocationSettings(activity: Activity) {

        // The network check comes first, so the offline dialog appears even for a finishing
        // activity.
        if (!appContainer.getNetworkInfo().isOnline()) {
            appContainer.getDialogManager().showDialog(
                content = NoNetworkDialog,
            )
            return
        }
        // Dialogs and permission flows need a live activity.
        if (activity.isFinishing) return

        // Without a geocoder a fixed location cannot be looked up by name
        if (!Geocoder.isPresent()) {
            chooseDynamicLocation(activity)
            return
        }

        appContainer.getDialogManager().setDialog(
            ChoiceSheet(
                appContainer,
                LocationChoiceDialog(this, hasSavedLocation(), activity),
            )
        )
    }

    fun showLocationChooser() {
        val metric = usesMetricUnits()
        appContainer.getDialogManager().setDialog(
            ChoiceSheet(
                appContainer,
                UnitPreferenceLambda(
                    this,
                    metric
                ),
            )
        )
    }

    fun requestCurrentLocation(activity: Activity, showErrorDialog: Boolean = true) {
        val client = LocationServices.getFusedLocationProviderClient(activity)
        val request = LocationUtil.createLocationRequest()
        // A fix is only requested after the settings check passes for this request.
        LocationServices.getSettingsClient(activity).checkLocationSettings(
            LocationSettingsRequest.Builder().addLocationRequest(request).build()
        ).addOnSuccessListener(object : OnSuccessListener<LocationSettingsResponse> {
            override fun onSuccess(result: LocationSettingsResponse) {
                appContainer.launch {
                    val location = LocationUtil.getLocationWithTimeout(client, request)
                    // A timeout or missing fix leaves the previously saved location in place.
                    if (location == null) {
                        ErrorNotifier.showUnknownError(context())
                        return@launch
                    }
                    updateLocation(location)
                }
            }
        }).addOnFailureListener(activity, object : OnFailureListener {
            override fun onFailure(exp: Exception) {
                // The saved location is cleared on every settings failure, including when
                // showErrorDialog is false. That flag only suppresses the resolution prompt, not
                // the generic error.
                clearLocation()
                if (exp !is ResolvableApiException) {
                    ErrorNotifier.showUnknownError(context())
                    return
                }

                if (!showErrorDialog) return

                try {
                    // Let the user enable location settings
                    exp.startResolutionForResult(activity, 0x151b)
                } catch (e: IntentSender.SendIntentException) {
                }
            }
        })
    }

    fun getSavedLocation(): WeatherRange? {
        val preferences = appContainer.getSharedPreferences()
        val lat = preferences.getFloat("dralalio.launcher.key.WEATHER_LOCATION_LAT", -1f)
        val longi = preferences.getFloat("dralalio.launcher.key.WEATHER_LOCATION_LONG", -1f)
        return when {
            // Either coordinate equal to -1 reads as no location, so a real place at exactly -1
            // latitude or longitude cannot be stored.
            lat != -1f && longi != -1f -> WeatherRange(lat, longi)
            else -> null
        }
    }

    private fun hasSavedLocation() = getSavedLocation() != null

    private fun reverseGeocode(lat: Double, long: Double): Address? {
        LauncherUtil.assertMainThread()
        if (!Geocoder.isPresent()) return null
        val geocoder = Geocoder(context(), Locale.getDefault())
        return try {
            geocoder.getFromLocation(lat, long, 1).firstOrNull()
        } catch (ignored: Exception) {
            null
        }
    }

    companion object {
        /**
         * Every other icon resolves exactly as in getIconRes.
         */
        fun getDisplayIconRes(icon: String): Int =
            getIconRes(if (icon == "partly-cloudy-night") "clear-day" else icon)

        fun getThemeStyle(context: Context) =
            if (ThemingManager.isLightTheme(context)) {
                R.style.weatherLight
            } else {
                R.style.weatherDark
            }

        fun getIconRes(icon: String): Int {
            return when (icon) {
                "partly-cloudy-night" -> R.drawable.ic_weather_partly_cloudy_night
                "cloudy" -> R.drawable.ic_weather_cloudy
                "clear-day" -> R.drawable.ic_weather_clear
                "fog" -> R.drawable.ic_weather_fog
                "rain" -> R.drawable.ic_rain
                "snow" -> R.drawable.ic_weather_snow
                "wind" -> R.drawable.ic_weather_windy
                "sleet" -> R.drawable.ic_weather_sleet
                "clear-night" -> R.drawable.ic_weather_clear_night
                "partly-cloudy-day" -> R.drawable.ic_weather_partly_cloudy
                else -> {
                    // Unknown icons are logged and yield -1 rather than a drawable id.
                    AppUtils.logError(SwitchCaseException(icon))
                    -1
                }
            }
        }

        fun formatTemperature(temp: Float): String {
            // roundToInt rounds ties towards positive infinity, so 22.5 gives "23°" and -2.5 gives
            // "-2°". NaN throws.
            return "${temp.roundToInt()}°"
        }

        // Rounds to whole tens of percent; below 25% nothing is shown
        fun formatPrecipitation(prob: Float): String? {
            // Expects a 0..1 fraction. For example 0.24 gives 2.4, rounded to 2, so 20 and null;
            // 0.25 gives 3, so "30%"; 0.34 gives "30%".
            val percent = (prob * 10).roundToInt() * 10
            return when {
                percent >= 25 -> "$percent%"

                else -> null
            }
        }

        fun celsiusToFahrenheit(c: Float): Float {
            // For example, 0 gives 32 and -40 gives -40.
            return (c * (9f / 5f) + 32f)
        }
    }
}
