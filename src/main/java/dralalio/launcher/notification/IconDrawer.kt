/*
 * Plain holder whose start, end, image and description stay at zero or null.
 */
package dralalio.launcher.notification

class IconDrawer {
    val start: Long = 0
    val end: Long = 0
    val image: String? = null
    val description: String? = null
}
