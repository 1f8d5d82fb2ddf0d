/*
 * Keeps the weather location and unit settings in shared preferences and drives the flows that set
 * them. A location comes either from the fused location provider, after a permission request and a
 * location-settings check, or from a typed name run through the platform geocoder. Both paths end
 * in saveLocation, which writes a name and float coordinates that getSavedLocation reads back,
 * with -1 marking an unset coordinate. Dialog builders nested in the class hand user choices back
 * to the manager, and coroutines move geocoder calls onto Dispatchers.IO. The companion maps icon
 * keys to drawables and formats temperatures and precipitation for display.
 */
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
import kotlinx.coroutines.withContext
import kotlinx.coroutines.launch
import android.view.View
import android.view.inputmethod.EditorInfo
import dralalio.launcher.dialog.SimpleDialogSheet
import dralalio.launcher.dialog.SimpleSelectionItem
import dralalio.launcher.util.ViewUtils
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.CoroutineScope

/**
 * Reads and writes through appContainer's shared preferences and shows every sheet through its
 * dialogManager; its only field is appContainer.
 */
class WeatherManager(val appContainer: LauncherScreen) {

    /**
     * True only when weather is on and pro is active (see computeWeatherEnabled) yet no
     * coordinates are saved, so the prompt stops once any location is stored.
     */
    fun shouldShowLocationPrompt(): Boolean =
        computeWeatherEnabled() && !hasSavedLocation()

    fun getLocationName(): String {
        val c = context()
        val loc = preferences()
            .getString("dralalio.launcher.key.WEATHER_LOCATION_NAME", null)
        // With no saved name the "none" summary is returned. A saved name in dynamic mode is
        // joined after the automatic label through the concatenation_dot format; otherwise the
        // bare name is shown. clearLocation stores a null name, which removes the key, so it lands
        // in the first case.
        return when {
            loc != null -> {
                val dynamic = preferences()
                    .getBoolean("dralalio.launcher.key.WEATHER_LOCATION_IS_DYNAMIC", false)
                if (dynamic) {
                    appContainer.context.getString(
                        R.string.concatenation_dot,
                        c.getText(R.string.weather_location_automatic),
                        loc
                    )
                } else loc
            }
            else -> c.getString(R.string.pref_weather_location_summary_none)
        }
    }

    /**
     * Falls back to the locale guess only while no unit choice is stored.
     */
    fun usesMetricUnits(): Boolean =
        preferences().getBoolean("dralalio.launcher.key.USE_METRIC_UNITS", isMetricLocale())

    fun isDynamicLocation(): Boolean =
        preferences().getBoolean("dralalio.launcher.key.WEATHER_LOCATION_IS_DYNAMIC", false)

    /** The sample forecasts the previews show. */
    val forecasts: List<WeatherProvider.WeatherForecast>
        get() = getForecastPreviews()

    /**
     * Builds ten fixed sample days from Celsius values. In imperial mode each is converted first,
     * so 28 becomes 82.4 and prints as "82°", and -2 becomes 28.4 and prints as "28°". The list is
     * rebuilt on every call, so a unit change shows at the next read of forecasts.
     */
    fun getForecastPreviews(): List<WeatherProvider.WeatherForecast> {
        val useMetric = usesMetricUnits()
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
            WeatherProvider.WeatherForecast(
                formatTemperature(if (useMetric) day else celsiusToFahrenheit(day)),
                getIconRes(icon),
            )
        }
    }

    /**
     * Needs both the stored switch and the pro flag from the navigator snapshot; if either is
     * false, weather is off.
     */
    fun computeWeatherEnabled(): Boolean =
        preferences().getBoolean("dralalio.launcher.key.WEATHER_ENABLED", false) &&
                appContainer.navigator.snapshot.isPro

    // Countries that do not use the metric system by default
    private fun isMetricLocale(): Boolean {
        // An empty country, as in a language-only locale, is not in the list and so counts as
        // metric.
        val c = Locale.getDefault().country
        return !arrayOf("US", "LR", "MM").contains(c)
    }

    fun preferences(): SharedPreferences = appContainer.sharedPreferences

    fun setDynamicLocation(dynamic: Boolean) {
        preferences().edit {
            putBoolean("dralalio.launcher.key.WEATHER_LOCATION_IS_DYNAMIC", dynamic)
        }
    }

    /**
     * Stores the coordinates under the locality name; a null locality leaves the location without
     * a name.
     */
    private fun saveAddress(address: Address) {
        saveCoordinates(address.latitude, address.longitude, AppUtils.getLocalityName(address))
    }

    private fun saveCoordinates(lat: Double, lon: Double, name: String?) {
        saveLocation(lat.toFloat(), lon.toFloat(), name)
    }

    /**
     * Name and both coordinates are written in one edit batch. A null name removes the name key
     * rather than storing a value.
     */
    private fun saveLocation(lat: Float, long: Float, name: String?) {
        preferences().edit {
            putString("dralalio.launcher.key.WEATHER_LOCATION_NAME", name)
            putFloat("dralalio.launcher.key.WEATHER_LOCATION_LAT", lat)
            putFloat("dralalio.launcher.key.WEATHER_LOCATION_LONG", long)
        }
    }

    private fun context(): Context = appContainer.context

    suspend fun updateLocation(location: Location) {
        applyLocation(location.latitude, location.longitude)
    }

    /**
     * The coordinates are saved even when reverse geocoding finds no address, leaving the name
     * unset. The lookup must run on Dispatchers.IO because reverseGeocode asserts it is off the
     * main thread.
     */
    private suspend fun applyLocation(lat: Double, long: Double) {
        val name = withContext(Dispatchers.IO) {
            reverseGeocode(lat, long)?.let { AppUtils.getLocalityName(it) }
        }
        saveCoordinates(lat, long, name)
    }

    /**
     * Starts the location flow only when the host currently has an activity; otherwise nothing
     * happens.
     */
    fun registerActivityCallback() {
        appContainer.activityResultHost.getActivity()?.let {
            checkLocationSettings(it)
        }
    }

    // -1 marks unset coordinates
    fun clearLocation() {
        // Both coordinates become -1 and the name key is removed, so getSavedLocation returns null
        // and shouldShowLocationPrompt turns true again while weather is enabled.
        saveLocation(-1f, -1f, null)
    }

    /**
     * The activity is held weakly across the suspending permission request, so if it is gone by
     * the time the result arrives, the location request is skipped. The dynamic flag ends up true
     * only on GRANTED, overwriting the true that LocationChoiceDialog stored just before.
     * DENIED_FOREVER shows the permission sheet with the weather rationale, and other results
     * change nothing more.
     */
    private fun chooseDynamicLocation(activity: Activity) {
        val activityRef = WeakReference(activity)
        appContainer.launch {
            val result = appContainer.permissionManager
                .requestPermission(Manifest.permission.ACCESS_FINE_LOCATION)
            setDynamicLocation(result == PermissionState.GRANTED)
            when (result) {
                PermissionState.GRANTED -> activityRef.get()
                    ?.let { requestCurrentLocation(it) }

                PermissionState.DENIED_FOREVER ->
                    appContainer.permissionManager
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

    /**
     * Asks the geocoder for up to three matches and keeps those with both coordinates and a
     * non-empty locality name. Any exception gives null, which the lookup dialog reports as a
     * network error, whereas an empty list means no usable match. The call blocks, so callers run
     * it on Dispatchers.IO.
     */
    private fun findLocations(name: String): List<Address>? {
        val geocoder = Geocoder(context(), Locale.getDefault())
        return try {
            geocoder
                .getFromLocationName(name, 3)
                .filter {
                    it.hasLatitude() && it.hasLongitude() &&
                            !AppUtils.getLocalityName(it).isNullOrEmpty()
                }
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    fun promptLocationChoice() {
        appContainer.dialogManager.showSheet(
            configure = WeatherSettingsDialog(this),
        )
    }

    private fun showLocationDialogInternal(activity: Activity) {
        appContainer.dialogManager.showSheet(
            configure = ChooseFixedLocationDialog(this, activity),
        )
    }

    /**
     * The checks run in order. No network shows an error sheet and stops, a finishing activity
     * stops silently, and a device without a geocoder goes straight to the automatic path. Only
     * then is the choice between automatic and fixed offered, with the current mode preselected
     * only when a location is already saved.
     */
    private fun checkLocationSettings(activity: Activity) {

        if (!appContainer.networkMonitor.isConnected()) {
            appContainer.dialogManager.showSheet(
                configure = NoNetworkDialog,
            )
            return
        }
        if (activity.isFinishing) return

        // Without a geocoder a fixed location cannot be looked up by name
        if (!Geocoder.isPresent()) {
            chooseDynamicLocation(activity)
            return
        }

        appContainer.dialogManager.setDialog(
            ChoiceSheet(
                appContainer,
                LocationChoiceDialog(this, hasSavedLocation(), activity),
            )
        )
    }

    /**
     * Opens a choice sheet configured by UnitPreferenceLambda, given the current metric setting.
     */
    fun showLocationChooser() {
        val metric = usesMetricUnits()
        appContainer.dialogManager.setDialog(
            ChoiceSheet(
                appContainer,
                UnitPreferenceLambda(
                    this,
                    metric
                ),
            )
        )
    }

    /**
     * Checks the device location settings against LocationUtil's request before asking for a fix.
     * On success, a fix is fetched in the app container's coroutine scope; if no fix arrives, a
     * generic error is shown and the stored location is left alone. On failure, the stored
     * location is always cleared first. A non-resolvable error then shows a generic error, and a
     * resolvable one opens the system prompt to enable location unless showErrorDialog is false.
     * The failure listener is bound to the activity, so it is dropped once the activity stops.
     */
    fun requestCurrentLocation(activity: Activity, showErrorDialog: Boolean = true) {
        val client = LocationServices.getFusedLocationProviderClient(activity)
        val request = LocationUtil.createLocationRequest()
        LocationServices.getSettingsClient(activity).checkLocationSettings(
            LocationSettingsRequest.Builder().addLocationRequest(request).build()
        ).addOnSuccessListener(object : OnSuccessListener<LocationSettingsResponse> {
            override fun onSuccess(result: LocationSettingsResponse) {
                appContainer.launch {
                    val location = LocationUtil.getCurrentLocation(client, request)
                    if (location == null) {
                        ErrorNotifier.showUnknownError(context())
                        return@launch
                    }
                    updateLocation(location)
                }
            }
        }).addOnFailureListener(activity, object : OnFailureListener {
            override fun onFailure(exp: Exception) {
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

    /**
     * Returns coordinates only when neither equals -1, which is both the default for a missing key
     * and the value clearLocation writes. For example, lat 48.1 with long -1 still counts as
     * unset.
     */
    fun getSavedLocation(): WeatherRange? {
        val preferences = appContainer.sharedPreferences
        val lat = preferences.getFloat("dralalio.launcher.key.WEATHER_LOCATION_LAT", -1f)
        val longi = preferences.getFloat("dralalio.launcher.key.WEATHER_LOCATION_LONG", -1f)
        return when {
            lat != -1f && longi != -1f -> WeatherRange(lat, longi)
            else -> null
        }
    }

    private fun hasSavedLocation() = getSavedLocation() != null

    /**
     * Returns the first of at most one result, or null when the platform has no geocoder or the
     * lookup throws.
     */
    private fun reverseGeocode(lat: Double, long: Double): Address? {
        LauncherUtil.assertBackgroundThread()
        if (!Geocoder.isPresent()) return null
        val geocoder = Geocoder(context(), Locale.getDefault())
        return try {
            geocoder.getFromLocation(lat, long, 1).firstOrNull()
        } catch (ignored: Exception) {
            null
        }
    }

    /**
     * A plain notice with a single OK button that triggers no action.
     */
    object NoNetworkDialog : (SimpleSelectionItem.DialogBuilder)->Unit {
        override fun invoke(k: SimpleSelectionItem.DialogBuilder) {
            k.setTitleRes(R.string.dialog_weather_location_title)
            k.setMessageRes(R.string.error_no_network)
            k.setPositiveButton(R.string.button_okay)
        }
    }

    /**
     * The dynamic parameter receives hasSavedLocation(), so the current mode is preselected only
     * when a location is stored. On selection, the mode is saved at once; automatic then goes to
     * the permission flow and fixed goes to the name-entry sheet.
     */
    class LocationChoiceDialog(val manager: WeatherManager, val dynamic: Boolean, val activity: Activity) : (ChoiceSheet<Boolean>.Builder)->Unit {

        override fun invoke(k: ChoiceSheet<Boolean>.Builder) {
            k.setTitleRes(R.string.dialog_weather_location_title)
            k.addRadioButton(true, R.string.weather_location_automatic)
            k.addRadioButton(false, R.string.weather_location_fixed)
            if (dynamic) {
                k.checkItem(manager.isDynamicLocation())
            }
            k.onSingleSelectionComplete(dismissable = true) { dynamic ->
                manager.setDynamicLocation(dynamic)
                if (dynamic) {
                    manager.chooseDynamicLocation(activity)
                } else {
                    manager.showLocationDialogInternal(activity)
                }
            }
        }

    }

    /**
     * The name-entry sheet. Its negative button slot carries the text input layout, whose binder
     * wires the keyboard's Go action to a geocoder search. The cancel button restarts the
     * location-settings checks and the choice between automatic and fixed.
     */
    class ChooseFixedLocationDialog(
        val manager: WeatherManager,
        val activity: Activity
    ) : (SimpleSelectionItem.DialogBuilder) -> Unit {

        override fun invoke(p1: SimpleSelectionItem.DialogBuilder) {
            buildDialog(p1)
        }

        private fun buildDialog(p1: SimpleSelectionItem.DialogBuilder) {
            p1.setTitleRes(R.string.weather_location_fixed)
            p1.setCancelButton(FixedLocationClick(this))
            p1.setNegativeButton(R.layout.dialog_content_text_input) { v -> InputViewBinder()(this, v!!) }
        }

        // Looks up the addresses matching the query inside a coroutine
        class AddressLookupCoroutine(val manager: WeatherManager, val query: String): suspend (CoroutineScope) -> List<Address>? {
            override suspend fun invoke(scope: CoroutineScope):List<Address>? {
                return manager.findLocations(query)
            }
        }

        class FixedLocationClick(val dialog: ChooseFixedLocationDialog) : (SimpleDialogSheet, View?)->Unit {

            override fun invoke(sheet: SimpleDialogSheet, view: View?) {
                // Restarts the flow from checkLocationSettings, so the network check and the
                // choice sheet come up again.
                dialog.manager.checkLocationSettings(dialog.activity)
            }

        }

        inner class InputViewBinder : (SimpleDialogSheet, View) -> Unit {
            override fun invoke(p1: SimpleDialogSheet, view: View) {
                bindEditText(p1, view)
            }

            /**
             * Focuses the field with the keyboard shown; a search runs only on the IME Go action.
             */
            private fun bindEditText(p1: SimpleDialogSheet, view: View) {
                val textField = view.findViewById<TextInputEditText>(R.id.edit_text)
                p1.showKeyboardFor(textField)
                ViewUtils.setOnEditorActionCallback(textField, EditorInfo.IME_ACTION_GO,
                        TextSearchAction(p1, textField))
            }

            inner class TextSearchAction(private val sheet: SimpleDialogSheet, private val textField: TextInputEditText) : () -> Unit {
                override fun invoke() {
                    searchLocation()
                }

                fun searchLocation() {
                    // A null editable is searched as an empty query.
                    val query = if(textField.text != null) textField.text.toString() else ""
                    val lookup = LocationLookup(query)
                    sheet.launch {
                        lookup.lookup(this)
                    }
                }

                inner class LocationLookup(private val query: String) {
                    suspend fun lookup(scope: CoroutineScope) {
                        // The geocoder call runs on Dispatchers.IO, and control returns here
                        // before the text field is touched.
                        val list = withContext(Dispatchers.IO, AddressLookupCoroutine(manager, query))
                        // Picks the field error. An empty query shows "no results" whatever the
                        // answer, null shows the network error, an empty list shows "no results",
                        // and any match clears the error. For example, a query with one usable
                        // match clears the error and continues with that address.
                        val msg = if(query.isEmpty()) {
                            R.string.dialog_weather_location_no_results
                        } else {
                            if(list == null) {
                                R.string.error_no_network
                            } else if(list.isEmpty()) {
                                R.string.dialog_weather_location_no_results
                            } else {
                                null
                            }
                        }
                        textField.error = if(msg != null) sheet.ui.getText(msg) else null
                        if(list != null) {
                            if(list.isNotEmpty()) {
                                // Only the first match is used. If it has no address line, it is
                                // saved at once; otherwise a confirmation sheet shows the line
                                // before saving.
                                val address = list.first()
                                val addressLine = AppUtils.getFirstAddressLine(address)
                                if (addressLine.isNullOrEmpty()) {
                                    manager.saveAddress(address)
                                } else {
                                    manager.appContainer.dialogManager.showSheet(
                                        configure = AddressListDialog(this@ChooseFixedLocationDialog, addressLine, address))
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * OK saves the address, and cancel reopens the name-entry sheet so another name can be
         * tried. The query field holds the address line, which is shown as the message.
         */
        class AddressListDialog(
            val chooser: ChooseFixedLocationDialog,
            val query: String,
            val address: Address
        ) : (SimpleSelectionItem.DialogBuilder)->Unit {

            override fun invoke(k: SimpleSelectionItem.DialogBuilder) {
                k.setTitleRes(R.string.weather_location_fixed)
                k.setMessage(query)
                k.setPositiveButton(R.string.button_okay) { _, _ ->
                    chooser.manager.saveAddress(address)
                }
                k.setCancelButton { _, _ ->
                    chooser.manager.showLocationDialogInternal(chooser.activity)
                }
            }

        }

    }

    companion object {
        /**
         * Shows the clear-day drawable for "partly-cloudy-night" and passes every other key
         * through to getIconRes.
         */
        fun getDisplayIconRes(icon: String): Int =
            getIconRes(if (icon == "partly-cloudy-night") "clear-day" else icon)

        /**
         * Uses the dark weather style in night mode and the light one otherwise.
         */
        fun getThemeStyle(context: Context) =
            if (!ThemingManager.isNightMode(context)) {
                R.style.weatherLight
            } else {
                R.style.weatherDark
            }

        /**
         * Unknown keys are logged as a SwitchCaseException and return -1, which is not a drawable
         * id.
         */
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
                    AppUtils.logError(SwitchCaseException(icon))
                    -1
                }
            }
        }

        /**
         * roundToInt rounds halves toward positive infinity, so 21.5 gives "22°" and -2.5 gives
         * "-2°".
         */
        fun formatTemperature(temp: Float): String {
            return "${temp.roundToInt()}°"
        }

        // Rounds to whole tens of percent; below 25% nothing is shown
        fun formatPrecipitation(prob: Float): String? {
            // Taking prob as a fraction: 0.24 gives 2.4, which rounds to 2, so 20 and null; 0.25
            // gives 2.5, which rounds up to 3, so "30%"; 0.67 gives "70%". The smallest value ever
            // shown is therefore 30%.
            val percent = (prob * 10).roundToInt() * 10
            return when {
                percent >= 25 -> "$percent%"

                else -> null
            }
        }

        /**
         * 0 gives 32, and 28 gives 82.4.
         */
        fun celsiusToFahrenheit(c: Float): Float {
            return (c * (9f / 5f) + 32f)
        }
    }
}
