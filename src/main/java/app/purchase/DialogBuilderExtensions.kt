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
