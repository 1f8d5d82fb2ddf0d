/*
 * Sealed root for icon sources, each of which must supply a label.
 */
package dralalio.launcher.icon

sealed class IconSource {
    abstract val label : String
}
