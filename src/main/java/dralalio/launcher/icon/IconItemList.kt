/*
 * Appends IconResource entries to a mutable list, which getItems returns directly.
 */
package dralalio.launcher.icon

class IconItemList(name: String, private val storage: MutableList<IconResource> = mutableListOf()) {

    fun getItems(): List<IconResource> = storage

    fun addItem(item: IconResource) {storage.add(item)}
}
