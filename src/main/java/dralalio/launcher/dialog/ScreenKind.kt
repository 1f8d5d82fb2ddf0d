/*
 * Enumerates four screen kinds: HOME, SETTINGS, PRO and NONE.
 */
package dralalio.launcher.dialog

enum class ScreenKind {
    HOME,
    SETTINGS,
    PRO,
    NONE
}
