package app.purchase

import dralalio.launcher.core.LauncherContext
import java.text.Normalizer
import java.util.Locale

/**
 * Makes the normalized form of a label (the normalized_label column that lists are sorted, put
 * into letter sections and searched by): accents stripped, outer blanks trimmed, upper case in
 * the device's locale. A search query gets the same form, so it can be found inside those labels.
 */
class LabelFormatter(launcher: LauncherContext) {
    private val locale: Locale = launcher.context.resources.configuration.locales[0] ?: Locale.getDefault()

    /** [upperCase] false keeps the letters' case, for callers that compare in their own case. */
    fun format(label: CharSequence?, upperCase: Boolean = true): String {
        val decomposed = Normalizer.normalize(label?.toString() ?: "", Normalizer.Form.NFD)
        val plain = COMBINING_MARKS.replace(decomposed, "").trim()
        return if (upperCase) plain.uppercase(locale) else plain
    }

    fun formatQuery(query: CharSequence?): String = format(query)

    private companion object {
        val COMBINING_MARKS = Regex("\\p{Mn}+")
    }
}

/** The normalized (section and sort) form of [label]. */
fun LabelFormatter.formatLabel(label: CharSequence?): String = format(label)
