package app.purchase

/**
 * A row of the App table as the launcher's model reads it (AppDaoImpl.getEntries): the columns
 * id, package_name, class_name, user, flags, icon_color, label, normalized_label, usage, rank and
 * categories, in this order, under the names the model's callers use.
 */
class AppSetting(
    /** The id column. */
    val type: Int,
    val packageName: String,
    val className: String,
    val user: Long,
    val flags: Int,
    /** The icon_color column. */
    val iconBitmap: Int,
    /** The label column. */
    val rank: String,
    /** The normalized_label column, the key the list is sorted and sectioned by. */
    val sortKey: String,
    /** The usage column. */
    val count: Int,
    /** The rank column. */
    val priority: Int,
    /** The categories column. */
    val lastUpdated: Long,
) {
    /** The page slot of the item, its id. */
    val span: Int
        get() = type

    fun getId(): Int = type

    /** The same columns taken from a whole App row. */
    constructor(app: AppShortcut) : this(
        app.id, app.appPackageName, app.appClassName, app.userSerial, app.flags, app.iconHash,
        app.appLabel, app.displayLabel, app.sortOrder, app.spanX, app.refreshedAt,
    )
}
