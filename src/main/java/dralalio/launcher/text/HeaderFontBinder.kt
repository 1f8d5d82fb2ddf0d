/*
 * Animates a dialog sheet's header as a typewriter demo of the builder's font. As a two-argument
 * callback it passes the sheet and view to bindHeader, which sets the typeface and starts a
 * coroutine on the sheet that loads app titles off the main thread, then fades each sample in,
 * types it, and fades it out.
 */
package dralalio.launcher.text

import android.view.View
import android.widget.TextView

import app.purchase.awaitEndAction

import dralalio.launcher.R
import dralalio.launcher.dialog.SimpleDialogSheet
import dralalio.launcher.util.ViewUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class HeaderFontBinder(
    private val builder: NiagaraFontDialogBuilder
) : Function2<SimpleDialogSheet, View?, Unit> {

    override fun invoke(sheet: SimpleDialogSheet, view: View?) {
        // The view must be non-null here.
        bindHeader(sheet, view!!)
    }

    fun bindHeader(sheet: SimpleDialogSheet, view: View) {
        val textView = view.findViewById<TextView>(R.id.header_text_view)
        val interpolator = ViewUtils.createInterpolator()

        textView.typeface = builder.manager.josefin()
        // Starts hidden so the first fade-in reveals it.
        textView.alpha = 0f

        sheet.launch {
            val sampleTexts = ArrayList<String>()
            sampleTexts.add(sheet.ui.getString(R.string.app_name_untranslated))
            val apps = withContext(Dispatchers.IO) {
                FontAppListLoader.loadApps(sheet.ui)
            }
            for (app in apps) {
                sampleTexts.add(app.titleText)
            }

            var textIndex = 0
            // Never exits on its own; it runs until the coroutine is cancelled.
            while (true) {
                delay(600)
                ViewUtils.animateFadeIn(textView, 300L)
                // The app name is always index 0, and the modulo wraps around, so with three
                // samples index 4 shows the second one.
                val sampleText = sampleTexts[textIndex % sampleTexts.size]
                val length = sampleText.length

                // Types the text out one character at a time, with an "l" as cursor until the end
                for (pos in 0..length) {
                    val ratio = pos.toFloat() / length
                    // For a four-letter sample, pos 2 gives ratio 0.5, so the pause is the
                    // interpolated value times 60 ms.
                    val delayMs = (interpolator.getInterpolation(ratio) * 60L).toLong()
                    delay(delayMs)

                    val prefix = sampleText.substring(0, pos)
                    val fullText = if (pos == length) prefix else "${prefix}l"
                    textView.text = fullText
                }

                textIndex++
                delay(1200)
                // Text is cleared only after the fade-out ends.
                ViewUtils.animateFadeOut(textView).awaitEndAction()
                textView.text = ""
            }
        }
    }
}
