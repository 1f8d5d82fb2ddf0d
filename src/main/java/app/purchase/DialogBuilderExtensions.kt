package app.purchase

import android.view.View
import dralalio.launcher.R
import dralalio.launcher.dialog.SimpleDialogSheet
import dralalio.launcher.dialog.SimpleSelectionItem

/*
 * The short names the settings' dialog builder objects use for SimpleSelectionItem.DialogBuilder.
 */

fun SimpleSelectionItem.DialogBuilder.title(titleRes: Int) = setTitleRes(titleRes)

fun SimpleSelectionItem.DialogBuilder.message(messageRes: Int) = setMessageRes(messageRes)

/** The positive button labelled [text]; [clicker] runs on a tap. */
fun SimpleSelectionItem.DialogBuilder.button(text: Int, clicker: ((SimpleDialogSheet, View) -> Unit)? = null) =
    setPositiveButton(text) { sheet, view -> if (clicker != null && view != null) clicker(sheet, view) }

/** A neutral button that only closes the sheet. */
fun SimpleSelectionItem.DialogBuilder.dismissButton() = setNeutralButton(R.string.button_dismiss)

/** The message from a string resource. */
fun SimpleSelectionItem.DialogBuilder.setMessage(messageRes: Int) = setMessageRes(messageRes)

/** The positive button labelled [labelRes]; [onClick] runs on a tap. */
fun SimpleSelectionItem.DialogBuilder.positiveButton(labelRes: Int, onClick: (SimpleDialogSheet, View?) -> Unit) =
    setPositiveButton(labelRes, positiveListener = onClick)

/** The positive button labelled [labelRes]; [onClick] gets the tapped button. */
fun SimpleSelectionItem.DialogBuilder.setPositiveButton(labelRes: Int, onClick: (SimpleDialogSheet, View) -> Unit) =
    button(labelRes, onClick)

/** The negative button: Cancel, which only closes the sheet. */
fun SimpleSelectionItem.DialogBuilder.negativeButton() = setCancelButton()

/** The last call of a confirmation sheet: its Cancel button (as [AppInfo]'s remove confirmation ends). */
fun SimpleSelectionItem.DialogBuilder.show() = setCancelButton()
