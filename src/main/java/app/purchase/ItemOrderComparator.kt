package app.purchase

/**
 * Orders items for suggestions like the smart sort (AppInfo.getComparator) without its letter
 * sections: by priority, then count, then title, then id, so the most used come first.
 */
object ItemOrderComparator : Comparator<AppInfo> {
    override fun compare(p0: AppInfo, p1: AppInfo): Int {
        val a = p1.getPriority() - p0.getPriority()
        if (a != 0) return a

        val b = p1.getCount() - p0.getCount()
        if (b != 0) return b

        val c = p0.getSubtitle().compareTo(p1.getSubtitle())
        if (c != 0) return c

        return p1.id.id - p0.id.id
    }
}
