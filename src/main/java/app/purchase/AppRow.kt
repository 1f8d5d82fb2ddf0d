package app.purchase

/**
 * The columns of one App row needed to tell whether the installed app changed since it was
 * stored.
 */
class AppRow(
    val packageName: String,
    val className: String,
    val user: Long,
    val flags: Int,
    val versionCode: Long,
    val lastUpdatedDate: Long,
    val installDate: Long,
)
