/*
 * Records an icon pack's package, a resource id and that id's entry name; the name is empty when
 * the lookup throws or gives null.
 */
package dralalio.launcher.icon

class IconResource(
    iconPack: IconPackData,
    resId: Int
) {
    val packageName: String = iconPack.packageName
    val resourceId: Int = resId
    val entryName = try {
        iconPack.resources.getResourceEntryName(resId) ?: ""
    } catch (e: Exception) {
        ""
    }
}
