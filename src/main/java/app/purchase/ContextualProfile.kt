package app.purchase

/**
 * One row of the ContextualProfile table. [feedType] is the auto-assigned key (0 lets SQLite pick
 * one) and is the profile's [id]; profiles order by creation time.
 */
data class ContextualProfile(
    var feedType: Int,
    val uuid: String,
    var flags: Int,
    val creationTime: Long,
    var lastTriggerTime: Long,
) : Comparable<ContextualProfile> {
    var id: Int
        get() = feedType
        set(value) {
            feedType = value
        }

    val createdAt: Long
        get() = creationTime

    override fun compareTo(other: ContextualProfile): Int =
        creationTime.compareTo(other.creationTime)
}
