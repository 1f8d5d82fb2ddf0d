package app.purchase

import dralalio.launcher.core.LauncherContext

/**
 * The item comparator for a root, under the name the hidden-apps list uses (AppInfo.forRoot).
 */
fun iteminfo.AppInfo.Companion.forRoot(launcherContext: LauncherContext): Comparator<AppInfo> =
    getComparator(launcherContext)

/**
 * The apps of [apps] in the order of [comparator], as a new list.
 */
fun CollectionUtils.filterApps(apps: Iterable<AppInfo>, comparator: Comparator<AppInfo>): List<AppInfo> =
    apps.sortedWith(comparator)

/**
 * The key of an item's row that stays the same for the item (its packed id), so the row keeps its
 * identity when a list is rebuilt, e.g. when it moves between sections.
 */
fun StyleFactoryHelper.getStyle(item: AppInfo): Long =
    (item.id.type.toLong() shl 32) or (item.id.id.toLong() and 0xFFFFFFFFL)
