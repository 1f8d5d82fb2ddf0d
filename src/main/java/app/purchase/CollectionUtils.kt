package app.purchase

/** Small collection helpers. */
object CollectionUtils {
    @JvmStatic
    fun <T> emptyList(): List<T> = java.util.Collections.emptyList()

    @JvmStatic
    fun <T> firstOrNull(list: List<T>?): T? = list?.firstOrNull()

    /** The first element; the list must not be empty. */
    @JvmStatic
    fun <T> firstElement(list: List<T>): T = list[0]

    /** A list of the given elements that are not null. */
    @JvmStatic
    fun <T : Any> listOf(vararg elements: T?): List<T> = elements.filterNotNull()

    @JvmStatic
    fun <T> addAll(target: MutableCollection<in T>, elements: Collection<T>?) {
        if (elements != null) {
            target.addAll(elements)
        }
    }

    /** The collection's size, or [default] when there is no collection. */
    @JvmStatic
    fun sizeOrDefault(collection: Collection<*>?, default: Int): Int = collection?.size ?: default
}
