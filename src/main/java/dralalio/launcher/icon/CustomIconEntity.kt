/*
 * Describes one custom icon, with nested types for its bytes with a sort position and for the
 * fields it uploads.
 */
package dralalio.launcher.icon

import app.purchase.ItemInfoId

data class CustomIconEntity(
    val infoId: ItemInfoId?,
    val flags: Int,
    val iconIPPN: String?,
    val iconResourceName: String?,
    val launcherIPPN: String?,
    val suggestionIndex: Int,
    val version: Int) {

    /**
     * Declared in the body, so the data class's equals, hashCode and copy ignore sortIndex and
     * iconData.
     */
    var sortIndex : Int = 0
    var iconData : ByteArray? = null


    class IconBlob(
        val iconData: ByteArray,
        val sortIndex : Int)

    data class Uploadable(
            val itemId: Int,
            val iconIPPN: String?,
            val iconResourceName: String?,
            val launcherIPPN: String?
    )
}
