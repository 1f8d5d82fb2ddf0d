package dralalio.launcher.shortcut

import dralalio.launcher.util.EntityException

/**
 * Throws an exception if [s] contains the delimiter '\n', otherwise returns the string.
 */
internal object NoNewlineValidator : (String) -> CharSequence {

    override fun invoke(s: String): CharSequence {

            // A newline would split the value at the delimiter. An empty string passes.
            if (s.contains("\n")) {
                throw EntityException("intent contains separator")
            }

        return s
    }
}
