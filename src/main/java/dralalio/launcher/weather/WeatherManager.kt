package dralalio.launcher.weather

import android.app.Activity
import android.location.Address
import android.view.View

import dralalio.launcher.R
import dralalio.launcher.dialog.ChoiceSheet
import dralalio.launcher.dialog.SimpleSelectionItem
import dralalio.launcher.dialog.SimpleDialogSheet

import kotlinx.coroutines.CoroutineScope

class WeatherManager {

	object NoNetworkDialog : (SimpleSelectionItem.DialogBuilder)->Unit {
		override fun invoke(k: SimpleSelectionItem.DialogBuilder) {
			k.setTitleRes(R.string.dialog_weather_location_title)
			k.addMessage(R.string.error_no_network)
			k.addPositiveButton(R.string.button_okay)
		}
	}

	class LocationChoiceDialog(val manager: WeatherManager, val dynamic: Boolean, val activity: Activity) : (ChoiceSheet<Boolean>.Builder)->Unit {

		override fun invoke(k: ChoiceSheet<Boolean>.Builder) {
			k.setTitleRes(R.string.dialog_weather_location_title)
			k.addItem(true, R.string.weather_location_automatic)
			k.addItem(false, R.string.weather_location_fixed)
			// The current mode is preselected only when the dialog is built with dynamic set.
			if (dynamic) {
				k.setDynamicLocation(manager.isDynamicLocation)
			}
			// The lambda's dynamic is the chosen item and shadows the constructor flag; true
			// requests the current location, false opens the fixed-location chooser.
			k.setOnSelection(dismissOnSelect = true) { dynamic ->
				manager.isDynamicLocation = dynamic
				if (dynamic) {
					manager.requestCurrentLocation(activity)
				} else {
					manager.chooseFixedLocation(activity)
				}
			}
		}

	}

	class ChooseFixedLocationDialog(
		val manager: WeatherManager,
		val activity: Activity
	) {

		// Looks up the addresses matching the query inside a coroutine
		class AddressLookupCoroutine(val manager: WeatherManager, val query: String): suspend CoroutineScope.() -> List<Address> {
			override suspend fun invoke(scope: CoroutineScope):List<Address> {
				return manager.searchLocations(query)
			}
		}

		class FixedLocationClick(val dialog: ChooseFixedLocationDialog) : (SimpleDialogSheet, View?)->Unit {

			override fun invoke(sheet: SimpleDialogSheet, view: View?) {
				dialog.manager.checkLocationSettingsFor(dialog.activity)
			}

		}

		class AddressListDialog(
			val chooser: ChooseFixedLocationDialog,
			val query: String,
			val address: Address
		) : (SimpleSelectionItem.DialogBuilder)->Unit {

			override fun invoke(k: SimpleSelectionItem.DialogBuilder) {
				k.setTitleRes(R.string.weather_location_fixed)
				k.addSubtext(query)
				// The address is saved only when the user confirms with OK.
				k.addPositiveButton(R.string.button_okay) { _, _ ->
					chooser.manager.saveAddress(address)
				}
				// Cancelling reopens the fixed-location chooser, so rejecting this address goes
				// back to choosing instead of closing.
				k.setCancelButton { _, _ ->
					chooser.manager.chooseFixedLocation(chooser.activity)
				}
			}

		}

	}

}
