package dralalio.launcher.shortcut

/**
 * Represents a shortcut.
 */
class ShortcutInfo2(
    /**
     * The ID of this shortcut.
     */
    var shortcutId: Int = 0,

    /**
     * Label of this shortcut.
     */
    val label: String,

    /**
     * Package name of this shortcut.
     */
    val packageName: String?,

    /**
     * Timestamp of this shortcut.
     */
    val timestamp: Long,

    /**
     * Target URI of this shortcut.
     */
    val targetUri: String,

    /**
     * The short label of this shortcut.
     */
    val shortLabel: String,

    /**
     * The long label of this shortcut.
     */
    val longLabel: String,

    /**
     * The intent action of this shortcut.
     */
    var intentAction: String,

    /**
     * The custom intent component of this shortcut, if any.
     */
    var componentName: String? = null,

    /**
     * Category of this shortcut.
     */
    var category: String,

    /**
     * Resource ID of the icon.
     */
    var iconRes: Int,

    /**
     * Icon bytes.
     */
    var iconBytes: ByteArray?,

    /**
     * Sort order of this shortcut.
     */
    var sortOrder: Int = 0,

    /**
     * Timestamp of the last use of this shortcut.
     */
    var lastUsed: Long,

    /**
     * Priority of this shortcut.
     */
    val priority: Int,

    /**
     * State of this shortcut.
     */
    var state: Int,

    /**
     * Rank of this shortcut.
     */
    var rank: Int,

    /**
     * The badge count for this shortcut.
     */
    var badgeCount: Int = 0,

    /**
     * Description of this shortcut.
     */
    val description: String?,

    /**
     * Extra data for this shortcut.
     */
    var extraData: String? = null,

    /**
     * Version of this shortcut.
     */
    val version: Int = 0
) {

    /**
     * Value held only at runtime; not set by the constructor.
     */
    var position: Int = 0

    /**
     * Custom payload for this shortcut.
     */
    var payload: ByteArray? = null

    /**
     * Icon colour of this shortcut (column icon_color); set after construction, like payload.
     */
    var flags: Int = 0

    /**
     * Empty, but it gives ShortcutInfo2.Companion as a receiver, so extension functions and
     * properties can be declared on the type itself.
     */
    companion object

}
