/*
 * Pairs a value of any type with an integer index, as a data class.
 */
package app.purchase

data class IndexedValue<T>(
    val index: Int,
    val value: T,
)
