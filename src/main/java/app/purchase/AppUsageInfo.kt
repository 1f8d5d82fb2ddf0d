package app.purchase

import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager

/**
 * How much each app was used lately, from the system's usage statistics: the ranking input for apps
 * entered at first start. Without usage access the statistics are empty and every app gets 0.
 */
class AppUsageInfo(context: Context, private val packageManager: PackageManager) {
    /** Foreground time per package over the last 14 days, read once. */
    private val foregroundTime: Map<String, Long> by lazy(LazyThreadSafetyMode.NONE) {
        val usageStats = context.getSystemService(UsageStatsManager::class.java)
        val now = System.currentTimeMillis()
        val stats = try {
            usageStats?.queryAndAggregateUsageStats(now - 14 * 24 * 3600_000L, now)
        } catch (e: SecurityException) {
            null
        }
        stats?.mapValues { it.value.totalTimeInForeground } ?: emptyMap()
    }

    /** Milliseconds the app was in the foreground lately, 0 if unknown. */
    fun getUsageTime(appInfo: ApplicationInfo): Long = foregroundTime[appInfo.packageName] ?: 0L
}
