package app.purchase

import dralalio.launcher.scrollbar.SectionType

/**
 * Keys of list rows and ids of scrollbar sections. Fixed ones pack a kind into the high 32 bits
 * and a value into the low ones (the NONE section is 6 << 32); rows without a key of their own get
 * a fresh negative one from StyleFactoryHelper.nextKey().
 */
object StyleFactory {
    private const val KIND_SECTION = 6L
    private const val KIND_LETTER_SECTION = 7L
    private const val KIND_TUTORIAL = 9L

    /** A fresh key, the one a row gets when it has none of its own. */
    val Default: Long
        get() = app.purchase.StyleFactoryHelper.nextKey()

    /** A fresh key for a details-sheet row. */
    fun getSettings(): Long = app.purchase.StyleFactoryHelper.nextKey()

    /** Id of a fixed section of the scrollbar; one per section type (NONE's is NoneScrollItem's id). */
    fun toId(section: SectionType): Long = (KIND_SECTION shl 32) or section.ordinal.toLong()

    /** Id of a letter section of the scrollbar; upper and lower case share it. */
    fun idLower(letter: Char): Long = (KIND_LETTER_SECTION shl 32) or letter.lowercaseChar().code.toLong()

    object StyleFactoryHelper {
        /** The key of a tutorial card: one per feature, so a card shown again is the same row. */
        fun createStyle(mode: Enum<*>): Long = (KIND_TUTORIAL shl 32) or mode.ordinal.toLong()
    }
}

/** Keys of home-list rows. */
object ItemUtils {
    object StyleFactoryHelper {
        /** The current time, the key of a row made now. */
        fun now(): Long = System.currentTimeMillis()
    }
}
