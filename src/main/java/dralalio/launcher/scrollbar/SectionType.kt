/*
 * Declaration order sets how ScrollSection instances sort.
 */
package dralalio.launcher.scrollbar

enum class SectionType {
	NONE, FAVORITES, SELECTED, SUGGESTIONS, ALPHABET, SETTINGS
}
