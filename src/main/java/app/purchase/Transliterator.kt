package app.purchase

import android.icu.lang.UScript
import android.os.LocaleList
import java.util.Locale

/** Turns a label into the letter it is sectioned under (IcuTransliteratorFactory). */
interface Transliterator {
    fun transliterate(text: String): String
}

/** An ICU transliterator for a compound id such as "Han-Latin; Latin-Ascii; Any-Upper". */
class IcuTransliterator private constructor(private val icu: android.icu.text.Transliterator) {
    fun transliterate(text: String): String = icu.transliterate(text)

    companion object {
        fun create(id: String) = IcuTransliterator(android.icu.text.Transliterator.getInstance(id))
    }
}

/**
 * The device's languages ([languages]: their tags, comma-separated, first the primary one), which
 * pick the transliteration rules; Japanese or Chinese by the primary language.
 */
class TransliterationConfig(val languages: String) {
    private val primary: Locale = Locale.forLanguageTag(languages.substringBefore(','))
    val isJapanese: Boolean get() = primary.language == "ja"
    val isChinese: Boolean get() = primary.language == "zh"

    companion object {
        fun current() = TransliterationConfig(LocaleList.getDefault().toLanguageTags())
    }
}

object LocaleUtil {
    fun parseLocales(tags: String): List<Locale> =
        LocaleList.forLanguageTags(tags).let { list -> (0 until list.size()).map { list[it] } }

    fun isArabic(locale: Locale) = writesIn(locale, UScript.ARABIC)
    fun isKorean(locale: Locale) = writesIn(locale, UScript.HANGUL)
    fun isCyrillic(locale: Locale) = writesIn(locale, UScript.CYRILLIC)

    /** Whether [locale]'s language is written in [script] (ICU's scripts of a locale). */
    private fun writesIn(locale: Locale, script: Int) = UScript.getCode(locale)?.contains(script) == true
}

object TextUtils2 {
    /** The character (a whole code point) of [text] at [index]. */
    fun firstCharacter(text: String, index: Int): String = String(Character.toChars(text.codePointAt(index)))
}
