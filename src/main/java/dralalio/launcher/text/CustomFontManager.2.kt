package dralalio.launcher.text

import android.text.SpannableStringBuilder
import app.purchase.Et6qWAzq4RVVzf
import dralalio.launcher.R
import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.dialog.SimpleDialog
import java.io.File
import java.util.Comparator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CustomFontManager {

    fun openFontChooser(root: LauncherRoot) {
        // Listing runs on the IO dispatcher, and the dialog is shown back on Main once the list is
        // ready.
        GlobalScope.launch(Dispatchers.Main) {
            val customFonts = withContext(Dispatchers.IO) {
                // A font directory that may not be read counts as empty
                val files = try {
                    // A missing directory, or listFiles returning null on an I/O error, gives null
                    // here, so it also ends up as an empty list.
                    customFontsDirectory.takeIf { it.exists() }?.listFiles()?.let(Et6qWAzq4RVVzf::lOcAgE4XzvVD6Aaj6TfNXA)
                } catch (e: SecurityException) {
                    null
                }
                files ?: emptyList()
            }
            root.dialogManager().show(
                FontPreference.FontPreferenceModel(root) { option ->
                    require(option is FontPreference.FontPreferenceModel.FontOptionEntry)
                    option.applyChosenFont(root, customFonts)
                }
            )
        }
    }

    inner class FontAddPrompt(private val root: LauncherRoot) : (SimpleDialog.DialogBuilder) -> Unit {
        override fun invoke(k: SimpleDialog.DialogBuilder) {
            populatePrompt(k)
        }

        fun populatePrompt(k: SimpleDialog.DialogBuilder) {
            k.setTitleRes(R.string.font_add_custom_font)
            k.setCancelable()
            val helpLink = HelpLinkSpan(this)
            k.setMessage(SpannableStringBuilder()
                .append(context.getString(R.string.font_add_custom_font_summary))
                .append(' ')
                .append(context.getText(R.string.button_learn_more), helpLink, 0), true)

            // Only pro licenses get the button for picking a font file; others get an upgrade
            // button in its place.
            if (licensing.license().isPro()) {
                k.setPositiveButton(R.string.font_add_custom_font_button, onClick = PickFontClickLambda(this))
            } else {
                k.setUpgradeButton(root.upgradeAction())
            }
            k.setOnResultListener(ApplyFontLambda(this))
            k.setOnDismissListener(FontPickerDismissLambda(this))
        }
    }

    class FileNameComparator<T> : Comparator<T> {
        override fun compare(first: T, second: T): Int {
            // Both arguments are cast to File, so any other type throws ClassCastException. Files
            // are ordered by name only.
            return compareValues((first as File).name, (second as File).name)
        }
    }

}
