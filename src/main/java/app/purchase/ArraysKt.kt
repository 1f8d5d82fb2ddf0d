/*
 * Extension helpers for Array and IntArray that join to text, search, convert to lists and sets,
 * zip, sum and sort copies. Several build on one another: joinToString delegates to joinTo,
 * contains to indexOf, toSet to toCollection, toListNoNulls to filterNotNullTo, sortedList to
 * sortedArray, toListOrEmpty to toMutableList, and maxDouble to findMaxDouble.
 */
package app.purchase

import java.util.ArrayList
import java.util.LinkedHashSet
import java.util.NoSuchElementException

public fun <T> Array<out T>.joinToString(
        separator: CharSequence = ", ",
        prefix: CharSequence = "",
        postfix: CharSequence = "",
        limit: Int = -1,
        truncated: CharSequence = "...",
        transform: ((T) -> CharSequence)? = null): String {
    return joinTo(StringBuilder(), separator, prefix, postfix, limit, truncated, transform).toString()
}

@Suppress("UNCHECKED_CAST")
public fun <T, A : Appendable> Array<out T>.joinTo(buffer: A, separator: CharSequence, prefix: CharSequence, postfix: CharSequence, limit: Int, truncated: CharSequence, transform: ((T) -> CharSequence)?): A {
    buffer.append(prefix)
    var count = 0
    for (element in this as Array<T>) {
        // The separator goes in before every element after the first, including the one that stops
        // the loop. With limit 2 and [a, b, c], the result is "a, b, ...".
        if (++count > 1) buffer.append(separator)
        if (limit < 0 || count <= limit) {
            buffer.appendElement(element, transform)
        }
        else break
    }
    // This is reached only after breaking past limit, so an array of exactly limit elements gets
    // no truncation marker.
    if (limit >= 0 && count > limit)
        buffer.append(truncated)
    buffer.append(postfix)
    return buffer
}

public fun <T> Array<out T>.withIndex(): Iterable<IndexedValue<T>> {
    return IndexingIterable { iterator() }
}
public val <T> Array<out T>.indices: IntRange
    get() = IntRange(0, lastIndex)
fun findMaxDouble(array:Array<Double>):Double?{
    if(array.isEmpty()) return null
    // With one element the range 1..0 is empty, and that element is returned. Math.max yields NaN
    // if any element is NaN.
    var max = array[0]
    (1..array.lastIndex).forEach { max = Math.max(max,array[it]) }
    return max
}
public fun <T> Array<out T>.indexOf(element: T): Int {
    // Null is matched separately because equals cannot be called on a null element. Either branch
    // returns the first matching index, and -1 means no match.
    if (element == null) {
        (this as Array<T>).forEachIndexed { index, item -> if (item == null) return index }
    }
    else {
        (this as Array<T>).forEachIndexed { index, item -> if (element == item) return index }
    }
    return -1
}
fun maxDouble(array:Array<Double>): Double? {
    return findMaxDouble(array)
}
public fun <T : Any> Array<out T?>.toListNoNulls(): List<T> {
    return filterNotNullTo(ArrayList<T>())
}
public fun <T> Array<out T>.singleOrNull(): T? {
    // Returns null both for an empty array and for two or more elements.
    return if (size == 1) this[0] else null
}
public fun IntArray.firstOrNull(): Int? {
    return if (isEmpty()) null else this[0]
}
public fun <T> Array<out T>.sortedList(comparator: Comparator<in T>): List<T> {
    return this.sortedArray(comparator).asList()
}
public fun <T> Array<out T>.toMutableList(): MutableList<T> {
    return ArrayList(asCollection())
}
public fun <T, C : MutableCollection<in T>> Array<out T>.toCollection(destination: C): C {
    for (item in this)
        destination.add(item)
    return destination
}
public fun <T> Array<out T>.toSet(): Set<T> {

    // Larger arrays go into a LinkedHashSet, so duplicates collapse and first-occurrence order is
    // kept.
    return when (size) {
        0 -> emptySet()
        1 -> setOf(this[0])
        else -> toCollection(LinkedHashSet<T>(mapCapacity(size)))

    }

}
public fun <T> Array<out T>.contains(element: T): Boolean {
    return indexOf(element) >= 0
}
public fun CharArray.single(): Char {
    return when (size) {
        0 -> throw NoSuchElementException("Array is empty.")
        1 -> this[0]
        else -> throw IllegalArgumentException("Array has more than one element.")
    }
}
public fun <C : MutableCollection<in T>, T : Any> Array<out T?>.filterNotNullTo(destination: C): C {
    for (element in this) if (element != null) destination.add(element)
    return destination
}
public infix fun <T, R> Array<out T>.zip(other: Array<out R>): List<Pair<T, R>> {
    // Pairs are made only up to the shorter length, so sizes 3 and 5 give 3 pairs and an empty
    // side gives none.
    val size = minOf(this.size, other.size)
    val list = ArrayList<Pair<T, R>>(size)
    for (i in 0..size - 1) {
        list.add(this[i] to other[i])
    }
    return list
}
public fun <T> Array<out T>.firstOrNull(): T? {
    return if (isEmpty()) null else this[0]
}
public fun <T> Array<out T>.toListOrEmpty(): List<T> {
    return when (size) {
        0 -> emptyList()
        1 -> listOf(this[0])
        else -> toMutableList()
    }
}
public inline val <T> Array<out T>.lastIndex: Int
    get() = this.size - 1
public fun <T> Array<out T>.first(): T {
    if (isEmpty())
        throw NoSuchElementException("Array is empty.")
    return this[0]
}
public fun IntArray.sum(): Int {
    // Int addition wraps on overflow without any error.
    var sum = 0
    for (element in this) {
        sum += element
    }
    return sum
}
public fun <T> Array<out T>.sortedArray(comparator: Comparator<in T>): Array<out T> {
    // An empty receiver is returned as is. Otherwise a copy is sorted, so the receiver is never
    // reordered.
    if (isEmpty()) return this
    return this.copyOf().apply { sortWith(comparator) }
}
