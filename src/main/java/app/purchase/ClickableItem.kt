package app.purchase

/** A list row that opens its item when tapped (StatefulItem.onClick). */
interface ClickableItem {
    fun getInfo(): AppInfo
}
