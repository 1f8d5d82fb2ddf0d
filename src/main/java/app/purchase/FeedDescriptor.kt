/*
 * Sealed feed entry type whose string form is its label.
 */
package app.purchase

sealed class FeedDescriptor : FeedEntryBase() {
   abstract val label: String

   override fun toString(): String = label
}
