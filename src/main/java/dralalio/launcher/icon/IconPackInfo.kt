/*
 * Pairs a nullable package name and label with a pro-only flag, false by default.
 */
package dralalio.launcher.icon

data class IconPackInfo(
    val packageName: String?,
    val label: String?,
    val isProOnly: Boolean = false
)
