/*
 * Holds one placed widget's provider, profile, creation time, screen, label, size and cell
 * position; only widgetId and description can change afterward.
 */
package dralalio.launcher.widget

class IconCategory(
    var widgetId: Int,
    val packageName: String,
    val className: String,
    val profileId: Long,
    val timestamp: Long,
    val screenId: Int,
    val label: String,
    var description: String,
    val sizePercent: Int,
    val cellHeight: Int,
    val cellX: Int,
    val cellY: Int) {
}
