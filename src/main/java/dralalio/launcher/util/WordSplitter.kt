package dralalio.launcher.util

object WordSplitter {
    /**
     * Letters after digits stay lower-case, e.g. "fooBar_baz2" with true gives "Foo Bar Baz 2".
     */
    fun toWords(s: CharSequence, onlySplitOnNonCapitalized: Boolean): CharSequence {
        val sb = StringBuilder(s.length + 1)
        var capitalize = true
        // Set once any digit has been written; only the first digit gets a leading space
        var digitAppended = false
        // Upper-case letters start a new word only if the text also has lower-case letters
        var addSpace = onlySplitOnNonCapitalized
                && s.any { it.isLetter() && it.isLowerCase() }
        for (i in s.indices) {
            val c = s[i]
            if (c.isDigit()) {
                // A space goes before the first digit only when a letter precedes it; later digits
                // never get one.
                if (!capitalize && !digitAppended) sb.append(' ')
                sb.append(c)
                digitAppended = true
            } else if (c != '_' && c != '-' && c != '.' && c != ' ') {
                if (addSpace && !capitalize && Character.isUpperCase(c)) {
                    sb.append(' ')
                    capitalize = true
                }

                if (capitalize) {
                    sb.append(Character.toUpperCase(c))
                } else {
                    sb.append(Character.toLowerCase(c))
                }
                capitalize = false
            } else {
                // Runs of separators collapse into one space, and leading separators add none.
                if (!capitalize) {
                    sb.append(' ')
                    capitalize = true
                }
            }
        }

        return sb
    }
}
