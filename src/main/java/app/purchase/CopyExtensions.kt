package app.purchase

/** A list holding this collection's elements at the time of the call. */
fun <T> Iterable<T>.copyOf(): List<T> = toList()

/** This value as a number: a number as it is, a text holding a number parsed, else null. */
fun Any?.toNumberOrNull(): Number? = this as? Number ?: toString().toLongOrNull()
