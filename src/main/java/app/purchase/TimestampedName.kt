/*
 * Holds a name with a Long timestamp; equality compares both fields.
 */
package app.purchase

data class TimestampedName(
    val name: String,
    val timestamp: Long,
) {
    override fun toString(): String = "HQbpxxy6dsE8fkY(PQbpxxy6dtoudlE='$name', OBTv3jW8ffAjfg=$timestamp)"
}
