/*
 * An icon source whose label is its package name.
 */
package dralalio.launcher.icon

internal class IconPackItem(private val packageName: String) : IconSource() {
    override val label get() = packageName
}
