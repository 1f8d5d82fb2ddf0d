/*
 * Holds an ordered, duplicate-free list of AppInfo for one feed and exposes it for iteration and
 * lookup. Equality is keyed by span count. Every change to the list goes through assignItems,
 * which also updates an atomic copy read by getItemsOrEmpty. Feeds whose title resource is 0 then
 * tell the host's matching section listeners about the change. Observers are given newly added
 * items to remove. Finally, save writes a snapshot of the list to the database on the IO
 * dispatcher.
 */
package app.purchase

import dralalio.launcher.core.LauncherContext
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

open class FeedData(
   feedManager: FeedManager,
   launcherContext: LauncherContext,
   spanCount: Int,
   titleRes: Int,
   items: List<AppInfo> = emptyList()
) : ItemListAction(feedManager, launcherContext, spanCount, titleRes), FeedModel, Iterable<AppInfo> {
   var items: List<AppInfo> = items
      private set

   /** The id of the feed (for a contextual feed, the id of the ContextualProfile it was made for). */
   val profileId: Int
      get() = getSpanCount()

   /**
    * Other feeds that get removeItems calls for items added here, so an item added to this feed is
    * taken out of each observer.
    */
   var observers: List<FeedData>? = null

   /**
    * Written only by assignItems, next to items, so getItemsOrEmpty reads the last assigned list
    * through an atomic reference.
    */
   private val itemsRef = AtomicReference<List<AppInfo>?>(items)

   init {
      // Only feeds with title resource 0 register themselves as a section with the feed manager.
      if (titleRes == 0) {
         feedManager.registerSection(this)
      }
   }

   override fun iterator(): Iterator<AppInfo> = items.iterator()

   override fun isEnabled(): Boolean = items.isNotEmpty()

   /**
    * Label for toString. Title resource 0 picks a fixed name per span count, 1 and 2 pick a kind
    * plus the span count, and anything else prints both numbers.
    */
   private fun describe(): String = when (getTitleRes()) {
      0 -> when (getSpanCount()) {
          5 -> "Home widget"
          6 -> "Most used"
          4 -> "Favorites"
          1 -> "Media"
          2 -> "Imported"
          9 -> "Blacklist"

          7 -> "Most used blacklist"
          else -> "DefaultFeed(${getSpanCount()})"
      }
      1 -> "ActionFeed(${getSpanCount()})"
      2 -> "ContextualFeed(${getSpanCount()})"
      else -> "Feed(${getTitleRes()}|${getSpanCount()})"
   }

   override fun toString(): String {
      return "${describe()}: $items"
   }

   private fun assignItems(items: List<AppInfo>) {
      this.items = items

      itemsRef.set(items)
   }

   /** Replaces the items without notifying anyone and without saving. */
   fun assignItemsSilently(items: List<AppInfo>) = assignItems(items)

   fun containsItem(item: AppInfo): Boolean = items.contains(item)

   fun indexOfItem(item: AppInfo): Int = items.indexOf(item)

   override fun addItems(items: List<AppInfo>) {
      val currentItems = this.items
      // Keeps only items not already present, without repeats; current [A,B] with argument [B,C,C]
      // gives [C], and an empty result returns without saving.
      val newItems = items.filterNot(currentItems::contains).distinct()
      if (newItems.isEmpty()) return

      newItems.forEach { it.persist() }

      assignItems(currentItems + newItems)

      // Section listeners get one insert event per new item, and only for title resource 0.
      if (getTitleRes() == 0) {
         newItems.forEach { item ->
            getHost().sections.forEach { if (it.accepts(getSpanCount())) it.onItemInserted(getSpanCount(), item) }
         }
      }

      notifyObservers(newItems)

      save()
   }

   override fun removeItems(items: List<AppInfo>) = updateItems(items, firePublicEvents = true)

   private fun notifyObservers(items: List<AppInfo>) {
      observers?.forEach { it.removeItems(items) }
   }

   private fun updateItems(items: List<AppInfo>, firePublicEvents: Boolean) {
      val currentItems = this.items
      if (currentItems.isEmpty()) return

      // The removed items follow the current order, and argument items not present are ignored; an
      // empty feed or no match returns without saving.
      val removedItems = currentItems.filter(items::contains)
      if (removedItems.isEmpty()) return

      val remainingItems = currentItems.filterNot(removedItems::contains)
      assignItems(remainingItems)

      // updateItemsSilently passes false, so listeners are skipped but the change is still saved.
      if (firePublicEvents && getTitleRes() == 0) {
         removedItems.forEach { item ->
            getHost().sections.forEach { listener ->
               if (listener.accepts(getSpanCount())) listener.onItemRemoved(getSpanCount(), item)
            }
         }
      }

      save()
   }

   /** Removes the items without notifying the section listeners. */
   open fun updateItemsSilently(items: List<AppInfo>) = updateItems(items, firePublicEvents = false)

   override fun replaceItems(items: List<AppInfo>) {
      val currentItems = this.items
      // Unlike addItems, this assigns and saves even when nothing changed.
      val newItems: List<AppInfo> = items.distinct()
      newItems.forEach { it.persist() }

      assignItems(newItems)

      if (getTitleRes() == 0) {
         // These are set differences; current [A,B] and new [B,C] give added [C] and removed [A].
         val added = newItems - currentItems
         val removed = currentItems - newItems

         getHost().sections.forEach { listener ->
            if (listener.accepts(getSpanCount())) {
               listener.onItemsChanged(getSpanCount(), currentItems, newItems, added, removed)
            }
         }

         notifyObservers(added)
      }

      save()
   }

   fun getItemsOrEmpty(): List<AppInfo> = itemsRef.get() ?: emptyList()

   open fun shouldSave() = true

   private fun save() {
      if (shouldSave()) {
         // Captures the list now, so the background write uses this snapshot even if items change
         // before it runs.
         val items = items // Retrieve the current state
         val descriptionSnapshot = "Save feed: $this"
         getLauncherState().launch(Dispatchers.IO) {
            // A duplicate check failure or a database error is thrown inside the coroutine and
            // only reaches ErrorLogger, never the caller.
            try {
               // Items must not contain duplicates
               require(items.distinct().size == items.size)
               getLauncherState().database.changeNotifier().updateItems(getSpanCount(), getTitleRes(), items)
            } catch (e: Exception) {
               ErrorLogger.reportError(e)
            }
         }
      }
   }

   /**
    * Only the span count is compared, so feeds with the same span count but different titles or
    * items are equal.
    */
   override fun equals(other: Any?): Boolean = other is FeedData && other.getSpanCount() == getSpanCount()

   override fun hashCode(): Int = getSpanCount()
}
