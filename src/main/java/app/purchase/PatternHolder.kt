/*
 * Wraps a compiled regular expression in a Serializable holder for matching and replace-all; the
 * string constructor compiles it once.
 */
package app.purchase

import java.io.Serializable
import java.util.regex.Pattern

class PatternHolder(private val pattern: Pattern) : Serializable {
    constructor(pattern: String) : this(Pattern.compile(pattern))

    fun replace(s: CharSequence, replacement: String): String =
            pattern.matcher(s).replaceAll(replacement)

    /**
     * Succeeds only when the pattern matches the whole input, not just a part of it.
     */
    fun matches(s: CharSequence): Boolean = pattern.matcher(s).matches()

    override fun toString(): String = "$pattern"
}
