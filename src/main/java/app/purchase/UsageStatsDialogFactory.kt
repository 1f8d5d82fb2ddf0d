/*
 * Builds a yearly usage summary sheet. On the launcher's coroutine scope, it computes the
 * millisecond range of the calendar year and reads the event count, the earliest and latest events
 * and the most frequent items from the event DAO on the IO dispatcher. It then shows a sheet built
 * from these values.
 */
package app.purchase

import dralalio.launcher.core.LauncherRoot
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UsageStatsDialogFactory(private val launcher: LauncherRoot) {
    private val usageStatsManager = launcher.database.eventDao()

    /**
     * The returned Job lets the caller cancel the queries before the sheet appears.
     */
    fun showUsageStatsDialog(): Job = launcher.launch {
        val year = 2020
        val startTime: Long
        val endTime: Long
        // Range runs from the first to the last second of the year
        val calendar = Calendar.getInstance().apply {
            set(Calendar.DAY_OF_YEAR, 1)
            AppUtils.clearTimeOfDay(this)
            set(Calendar.YEAR, year)
            startTime = timeInMillis

            add(Calendar.YEAR, 1)
            // Adding one year to midnight, 1 January 2020, and then subtracting one second gives
            // 23:59:59 on 31 December 2020.
            add(Calendar.SECOND, -1)
            endTime = timeInMillis
        }

        val (usageCount, firstAppUsage, lastAppUsage) = withContext(Dispatchers.IO) {
            Triple(
                usageStatsManager.countBetween(startTime, endTime),
                usageStatsManager.getEarliestBetween(startTime, endTime),
                usageStatsManager.getLatestBetween(startTime, endTime)
            )
        }

        // When the year has no events, the range bounds stand in for the first and last use.
        val firstUsageTime = firstAppUsage?.date ?: startTime
        val lastUsageTime = lastAppUsage?.date ?: endTime

        val topApps = withContext(Dispatchers.IO) {
            usageStatsManager.getTopItems(startTime, endTime)
                .mapNotNull {
                    // Entries with no item id, no created item, or a non-interactive item are
                    // dropped before take(5), so up to five usable items remain.
                    val itemInfo = launcher.launcherModel.createItemLocked(it.event?.itemInfoId ?: return@mapNotNull null)
                        ?.takeIf { it.isInteractive() } ?: return@mapNotNull null
                    TopAppInfo(itemInfo, it.count)
                }
                .take(5)
        }

        launcher.dialogManager.showSheet(configure =
            UsageStatsDialogAction(
                lastUsageTime, firstUsageTime, endTime, startTime, year, usageCount, topApps
            )
        )
    }

    /**
     * Pairs a resolved launcher item with the event count the DAO reported for it.
     */
    data class TopAppInfo(
        val itemInfo: AppInfo,
        val openCount: Int
    )
}
