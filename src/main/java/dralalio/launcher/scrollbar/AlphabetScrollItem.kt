/*
 * A scrollbar section for one letter, taken from the first character of the given text or the null
 * character when the text is empty. Ordering defers to the base comparison first and then compares
 * characters by code, so 'A' sorts before 'B'. Equality and hashing depend on that letter.
 */
package dralalio.launcher.scrollbar

import app.purchase.StyleFactory

class AlphabetScrollItem(sequence: CharSequence) : ScrollSection(SectionType.ALPHABET) {
    val letterString: String

    private val letter = sequence.firstOrNull() ?: '\u0000'

    init {
        letterString = letter.toString()
    }

    override val id: Long
        get() = StyleFactory.idLower(letter)

    override val title: CharSequence
        get() = letterString

    override fun compareTo(other: ScrollSection): Int {
        // type compare
        val rank = super.compareTo(other)
        if (rank != 0) return rank
        // Reached only when the base comparison ties; any other item type here makes require throw
        // IllegalArgumentException.
        require(other is AlphabetScrollItem)
        return letter.compareTo(other.letter)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AlphabetScrollItem) return false
        return letter == other.letter
    }

    override fun hashCode(): Int {
        var result = sectionType.hashCode()
        result = 31 * result + letter.code
        return result
    }
}
