package dralalio.launcher.icon

import app.purchase.ItemInfoId

internal abstract class IconPackStore {

    abstract fun createDialog(type: Int, id: Int, key: String): CustomIconEntity.IconBlob

    abstract val iconPacks: List<CustomIconEntity.Uploadable>

    abstract fun saveIconPack(ci: CustomIconEntity)

    abstract fun onError(type: Int, id: Int, key: String)

    abstract fun onLoadError(error: Int, message: String)

    /**
     * Width and height are left at -1. iconData and ordinal are set after construction, before
     * saveIconPack receives the entity.
     */
    fun addIconPack(
        info: ItemInfoId,
        key: String,
        value: String,
        data: ByteArray,
        order: Int,
        packageName: String,
    ) {
        CustomIconEntity(
            info = info,
            dpi = 1,
            key = key,
            value = value,
            packageName = packageName,
            width = -1,
            height = -1
        ).apply {
            iconData = data
            ordinal = order
        }.also { saveIconPack(it) }
    }

    fun notifyError(info: ItemInfoId, key: String) {
        onError(info.id, info.type, key)
    }
}
