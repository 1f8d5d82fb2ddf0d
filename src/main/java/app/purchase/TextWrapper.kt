package app.purchase

/** Breaks a text into lines at its spaces. */
object TextWrapper {
    /**
     * Each line holds as many words as fit in [width] characters; a longer word stands on a line
     * of its own.
     */
    fun wrap(text: String, width: Int): String {
        val lines = ArrayList<StringBuilder>()
        for (word in text.split(' ')) {
            val line = lines.lastOrNull()
            if (line != null && line.length + 1 + word.length <= width)
                line.append(' ').append(word)
            else
                lines.add(StringBuilder(word))
        }
        return lines.joinToString("\n")
    }
}
