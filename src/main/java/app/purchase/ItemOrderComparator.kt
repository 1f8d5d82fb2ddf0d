package app.purchase

/**
 * Orders items for suggestions: the most used first (launch count), then by priority, then by
 * title, then by id.
 */
object ItemOrderComparator : Comparator<AppInfo> {
    override fun compare(p0: AppInfo, p1: AppInfo): Int {
        val a = p1.getCount() - p0.getCount()
        if (a != 0) return a

        val b = p1.getPriority() - p0.getPriority()
        if (b != 0) return b

        val c = p0.getSubtitle().compareTo(p1.getSubtitle())
        if (c != 0) return c

        return p1.id.id - p0.id.id
    }
}
