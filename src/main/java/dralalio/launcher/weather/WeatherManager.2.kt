package dralalio.launcher.weather

import android.app.Activity
import android.location.Address
import android.view.View
import android.view.inputmethod.EditorInfo
import app.purchase.AppUtils
import util.ViewUtils
import dralalio.launcher.R
import dralalio.launcher.dialog.SimpleSelectionItem
import dralalio.launcher.dialog.SimpleDialogSheet
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WeatherManager {
    inner class WeatherSettingsDialog {
        inner class WeatherContentBinder : (SimpleDialogSheet, SwitchPreferenceContent) -> Unit {
            override fun invoke(p1: SimpleDialogSheet, p2: SwitchPreferenceContent) {
                val settingsClickListener = WeatherSettingsClickListener(p1)
                p2.getRowContainer().setOnClickListener(settingsClickListener)
            }

            inner class WeatherSettingsClickListener(sheet: SimpleDialogSheet) :
                View.OnClickListener {
                override fun onClick(p0: View) {
                    showLocationChooser()
                }
            }
        }

        inner class WeatherEnabledSaver : (SimpleDialogSheet, Boolean) -> Unit {
            override fun invoke(p1: SimpleDialogSheet, value: Boolean) {
                val preferences = getPreferences()
                val edit = preferences.edit()
                edit.putBoolean("dralalio.launcher.key.WEATHER_ENABLED", value)
                edit.apply()
                // Only enabling can register the activity callback, and only while no location is
                // saved. Disabling just stores the flag.
                if (value) {
                    if (!isLocationSaved())
                        registerActivityCallback()
                }
            }

        }
    }

    inner class ChooseFixedLocationDialog(private val activity : Activity) : (SimpleSelectionItem.DialogBuilder) -> Unit {
        override fun invoke(p1: SimpleSelectionItem.DialogBuilder) {
            buildDialog(p1)
        }

        private fun buildDialog(p1: SimpleSelectionItem.DialogBuilder) {
            p1.setTitleRes(R.string.weather_location_fixed)
            p1.setCancelButton(FixedLocationClick())
            p1.setNegativeButton(R.layout.dialog_content_text_input, InputViewBinder())
        }

        inner class FixedLocationClick : (SimpleDialogSheet, View) -> Unit {
            override fun invoke(p1: SimpleDialogSheet, p2: View) {
                // Cancelling closes the sheet without saving a location.
                p1.disposeDialog()
            }
        }

        inner class InputViewBinder : (SimpleDialogSheet, View) -> Unit {
            override fun invoke(p1: SimpleDialogSheet, view: View) {
                bindEditText(p1, view)
            }

            private fun bindEditText(p1: SimpleDialogSheet, view: View) {
                val textField = view.findViewById<TextInputEditText>(R.id.edit_text)
                p1.showKeyboardFor(textField)
                // The search runs only when the keyboard's Go action is pressed.
                ViewUtils.setOnEditorActionCallback(textField, EditorInfo.IME_ACTION_GO,
                        TextSearchAction(p1, textField))
            }

            inner class TextSearchAction(private val sheet: SimpleDialogSheet, private val textField: TextInputEditText) : () -> Unit {
                override fun invoke() {
                    searchLocation()
                }

                fun searchLocation() {
                    // A null field text is treated as an empty query, which then shows the
                    // no-results message.
                    val query = if(textField.text != null) textField.text.toString() else ""
                    val lookup = LocationLookup(query)
                    sheet.launch {
                        lookup.lookup(this)
                    }
                }

                inner class LocationLookup(private val query: String) {
                    suspend fun lookup(scope: CoroutineScope) {
                        // The address lookup runs on the IO dispatcher. The code after it runs
                        // back in the coroutine launched on the sheet, where the text field is
                        // updated.
                        val list = withContext(Dispatchers.IO) {
                            addressLookupCoroutine(this@LocationLookup)
                        }
                        // An empty query reports no results whatever the lookup returned. A null
                        // list is shown as a network error, and an empty list as no results.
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
                        // A null message clears any error left by an earlier search.
                        textField.error = if(msg != null) sheet.context.getText(msg) else null
                        if(list != null) {
                            if(list.isNotEmpty()) {
                                // Only the first match is used, and the other results are ignored.
                                val address = list.first()
                                val addressLine = AppUtils.getFirstAddressLine(address)
                                // An address without a first line is saved directly. Otherwise the
                                // user confirms the address in a separate dialog.
                                if (addressLine.isNullOrEmpty()) {
                                    saveAddress(address)
                                } else {
                                    launcher.dialogManager.showDialog(builder = ChooseAddressDialog(addressLine, address))
                                }
                            }
                        }
                    }
                }
            }
        }

        inner class ChooseAddressDialog(private val addressLine: String, private val address: Address) : (SimpleSelectionItem.DialogBuilder) -> Unit {
            override fun invoke(p1: SimpleSelectionItem.DialogBuilder) {

            }

        }
    }
}
