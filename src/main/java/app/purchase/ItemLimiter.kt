package app.purchase

/** Cuts lists of suggestions to a number of entries. */
object ItemLimiter {
    /** The first [max] entries of [list] (all of them when it is shorter). */
    fun <T> limit(list: List<T>, max: Int): List<T> {
        return if (list.size <= max) list else list.subList(0, max)
    }
}
