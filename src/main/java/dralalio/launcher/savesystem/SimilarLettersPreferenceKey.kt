/*
 * Exposes, through a read-only getter, the fixed preference key string for grouping similar
 * letters.
 */
package dralalio.launcher.savesystem

object SimilarLettersPreferenceKey {
    private const val SIMILAR_LETTERS_PREFERENCE_KEY = "dralalio.launcher.key.GROUP_SIMILAR_LETTERS"

    val key: String get() = SIMILAR_LETTERS_PREFERENCE_KEY
}
