package dralalio.launcher.util

/**
 * The package entries of one change batch, each held once: add gives false for an entry that is
 * already in the list, so a package changed twice within a batch is handled once.
 */
class PackageEntryList<T>(initialCapacity: Int = 10) : ArrayList<T>(initialCapacity) {
    override fun add(element: T): Boolean = if (contains(element)) false else super.add(element)
}
