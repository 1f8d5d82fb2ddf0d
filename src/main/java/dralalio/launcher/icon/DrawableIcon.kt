/*
 * Pairs an icon resource with its loaded drawable, labelled by the resource's package name.
 */
package dralalio.launcher.icon

import android.graphics.drawable.Drawable

class DrawableIcon(
    val source: IconResource,
    val drawable: Drawable
) : IconSource() {
    override val label: String = source.packageName
}
