/*
 * Leaves storage and error reporting to subclasses and adds two helpers. addIconPack builds a
 * CustomIconEntity with flags 1 and hands it to saveIconPack. notifyError unpacks an ItemInfoId
 * into the id and type that onError takes.
 */
package dralalio.launcher.icon

import app.purchase.ItemInfoId

abstract class IconPackStore {

    abstract fun createDialog(itemId: Int, itemType: Int, key: String): CustomIconEntity.IconBlob

    abstract val iconPacks: List<CustomIconEntity.Uploadable>

    abstract fun saveIconPack(ci: CustomIconEntity)

    abstract fun onError(itemId: Int, itemType: Int, key: String)

    abstract fun onLoadError(error: Int, message: String?)

    /**
     * suggestionIndex and version are left at -1. iconData and sortIndex are set after construction, before
     * saveIconPack receives the entity.
     */
    fun addIconPack(
        info: ItemInfoId,
        key: String,
        value: String?,
        data: ByteArray,
        order: Int,
        packageName: String,
    ) {
        // The key goes into iconIPPN and packageName into launcherIPPN; value may be null and is
        // stored as iconResourceName.
        CustomIconEntity(
            infoId = info,
            flags = 1,
            iconIPPN = key,
            iconResourceName = value,
            launcherIPPN = packageName,
            suggestionIndex = -1,
            version = -1
        ).apply {
            iconData = data
            sortIndex = order
        }.also { saveIconPack(it) }
    }

    fun notifyError(info: ItemInfoId, key: String) {
        onError(info.id, info.type, key)
    }
}
