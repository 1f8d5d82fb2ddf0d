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
) {
    /**
     * When the launcher last wrote the row: the app's state was checked then, and a row hidden or
     * marked new since then has been so from that time on.
     */
    val timestamp: Long
        get() = lastUpdatedDate

    val lastChecked: Long
        get() = lastUpdatedDate
}
