/*
 * Builds one ICU rule chain from the current transliteration config when constructed, and maps
 * text through it. Script rules come from the config's language flags and parsed locales. Any
 * non-empty chain ends with ASCII folding and upper-casing.
 */
package app.purchase

class IcuTransliteratorFactory : Transliterator {

    private var t: IcuTransliterator?

    init {
        val config = TransliterationConfig.current()
        val rules = mutableListOf<String>()
        when {
            config.isJapanese -> {
                rules += "Hiragana-Latin"
                rules += "Katakana-Latin"
            }
            config.isChinese -> {
                rules += "Han-Latin"
            }
        }
        val locales = LocaleUtil.parseLocales(config.languages)
        if (locales.any { LocaleUtil.isArabic(it) }) rules += "Arabic-Latin"
        if (locales.any { LocaleUtil.isKorean(it) }) rules += "Hangul-Latin"
        if (locales.any { LocaleUtil.isCyrillic(it) }) rules += "Cyrillic-Latin"

        // Example: Japanese with no matching locales gives "Hiragana-Latin; Katakana-Latin;
        // Latin-Ascii; Any-Upper"; with no rules, t stays null.
        this.t = if (rules.isNotEmpty()) {
            // Finish up with ASCII transliteration.
            rules += "Latin-Ascii"
            rules += "Any-Upper"

            IcuTransliterator.create(rules.joinToString("; "))
        } else null
    }

    override fun transliterate(text: String): String {
        // With no transliterator every input becomes "#", and results of length 0 or 1 are
        // returned as is.
        val translated = t?.transliterate(text) ?: "#"
        if (translated.length <= 1) return translated
        return TextUtils2.firstCharacter(translated, 0)
    }
}
