/*
 * Works out a Long bit set of categories for an installed app by merging two sources. One is what
 * the app's ApplicationInfo declares: its category on API 26 and later, or only the game flag
 * before that. The other is a map from package name to bits, built from the packages whose
 * activities or services answer a fixed set of intents. That map is built lazily on the first
 * categoryFlags call, so every PackageManager query runs at that moment, and later installs or
 * removals are not reflected. A bit can come from both sources, as bit 19 does for maps, and
 * OR-ing keeps it set once.
 */
package app.purchase

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.provider.AlarmClock
import android.provider.MediaStore
import android.provider.Settings
import android.view.inputmethod.InputMethod
import dralalio.launcher.R
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.SdkVersionFlags

class AppCategoryResolver(
    context: Context,
    private val packageManager: PackageManager
) {
    // Category bits per package name, taken from the packages that handle well-known intents.
    private val appCategories: Lazy<MutableMap<String, Long>> = LauncherUtil.lazyNone {
        // Each addFlags call ORs into any existing entry, so a package that answers several
        // intents collects several bits. For example, a package handling both dial (1 shl 10 =
        // 1024) and contacts (1 shl 11 = 2048) ends with 3072, whatever the order of the calls.
        val map = mutableMapOf<String, Long>()
        addFlags(map, 0x1L shl 6,  queryActivityPackages(buildCategoryIntent(Intent.CATEGORY_APP_BROWSER)))
        addFlags(map, 0x1L shl 9,  queryActivityPackages(buildCategoryIntent(Intent.CATEGORY_APP_GALLERY)))
        addFlags(map, 0x1L shl 8,  queryActivityPackages(Intent(MediaStore.ACTION_IMAGE_CAPTURE)))
        addFlags(map, 0x1L shl 12, queryActivityPackages(buildCategoryIntent(Intent.CATEGORY_APP_MESSAGING)))
        addFlags(map, 0x1L shl 15, queryActivityPackages(Intent(AlarmClock.ACTION_SHOW_ALARMS)))
        addFlags(map, 0x1L shl 13, queryActivityPackages(buildCategoryIntent(Intent.CATEGORY_APP_EMAIL)))
        addFlags(map, 0x1L shl 16, queryActivityPackages(buildCategoryIntent(Intent.CATEGORY_HOME)))
        addFlags(map, 0x1L shl 10, queryActivityPackages(Intent(Intent.ACTION_DIAL)))
        addFlags(map, 0x1L shl 14, queryActivityPackages(buildCategoryIntent(Intent.CATEGORY_APP_CALENDAR)))
        addFlags(map, 0x1L shl 4,  queryActivityPackages(buildCategoryIntent(Intent.CATEGORY_APP_MUSIC)))
        addFlags(map, 0x1L shl 19, queryActivityPackages(buildCategoryIntent(Intent.CATEGORY_APP_MAPS)))
        addFlags(map, 0x1L shl 21, queryActivityPackages(buildCategoryIntent(Intent.CATEGORY_APP_MARKET)))
        addFlags(map, 0x1L shl 11, queryActivityPackages(buildCategoryIntent(Intent.CATEGORY_APP_CONTACTS)))
        addFlags(map, 0x1L shl 20, queryActivityPackages(Intent("com.google.android.gms.actions.CREATE_NOTE")))
        addFlags(map, 0x1L shl 22, queryActivityPackages(Intent(Settings.ACTION_SETTINGS)))
        addFlags(map, 0x1L shl 18, queryActivityPackages(Intent(Intent.ACTION_SET_WALLPAPER)))
        // Each string in the icon_pack_launchers resource array is used as an intent action. Any
        // package with an activity matching any of them gets bit 17, and a package listed twice
        // only sets the same bit again.
        addFlags(map, 0x1L shl 17,
            queryPackages(
                context.resources.getStringArray(R.array.icon_pack_launchers)
                    .map { Intent(it) }
            )
        )
        // Keyboards are found through services bound to the input method interface rather than
        // through activities, so this bit uses the service query.
        addFlags(map, 0x1L shl 23, queryServicePackages(Intent(Intent(InputMethod.SERVICE_INTERFACE))))
        return@lazyNone map
    }

    /**
     * Returns the declared-category bits OR-ed with the cached intent bits. A package missing from
     * the cache contributes 0, leaving only the declared bits. For example, an app that declares
     * CATEGORY_AUDIO gets 16 (1 shl 4), which is the same bit a music-category handler receives.
     */
    fun categoryFlags(info: ApplicationInfo): Long {
        var flags = 0L
        // Before API 26 there is no category field, so FLAG_IS_GAME is the only signal read, and
        // it maps to bit 0.
        flags = if (SdkVersionFlags.isAtLeastApi26) {
            when (info.category) {
                ApplicationInfo.CATEGORY_GAME         -> flags or (0x1L shl 0)
                ApplicationInfo.CATEGORY_AUDIO        -> flags or (0x1L shl 4)
                ApplicationInfo.CATEGORY_VIDEO        -> flags or (0x1L shl 5)
                ApplicationInfo.CATEGORY_IMAGE        -> flags or (0x1L shl 7)
                ApplicationInfo.CATEGORY_SOCIAL       -> flags or (0x1L shl 2)
                ApplicationInfo.CATEGORY_NEWS         -> flags or (0x1L shl 3)
                ApplicationInfo.CATEGORY_MAPS         -> flags or (0x1L shl 19)
                ApplicationInfo.CATEGORY_PRODUCTIVITY -> flags or (0x1L shl 1)
                else           -> flags
            }
        } else {
            if (info.flags and ApplicationInfo.FLAG_IS_GAME != 0) {
                flags or (0x1L shl 0)
            } else {
                flags
            }
        }

        // The first call reaches flagsCache, which builds the whole map and so triggers every
        // package query.
        return flags or (flagsCache()[info.packageName] ?: 0L)
    }

    private fun flagsCache() = appCategories.value

    private fun buildCategoryIntent(category: String): Intent {
        return Intent(Intent.ACTION_MAIN).addCategory(category)
    }

    @Suppress("NOTHING_TO_INLINE")
    private inline fun addFlags(
        map: MutableMap<String, Long>,
        flags: Long,
        queriedPackages: List<String>
    ) {
        for (name in queriedPackages) {
            // A package not yet in the map starts from 0 before the new bits are OR-ed in.
            map[name] = (map[name] ?: 0L) or flags
        }
    }

    @Suppress("SameParameterValue")
    private fun queryPackages(queries: List<Intent>): List<String> {
        val packages = mutableListOf<String>()
        for (query in queries) {
            packages.addAll(queryActivityPackages(query))
        }
        return packages
    }

    private fun queryActivityPackages(query: Intent): List<String> {
        // MATCH_DEFAULT_ONLY keeps only activities whose filters include CATEGORY_DEFAULT, and
        // mapNotNull drops entries without activity info.
        return packageManager.queryIntentActivities(query, PackageManager.MATCH_DEFAULT_ONLY)
            .mapNotNull {
                it?.activityInfo?.packageName
            }
    }

    @Suppress("SameParameterValue")
    fun queryServicePackages(query: Intent): List<String> {
        return packageManager.queryIntentServices(query, 0)
            .mapNotNull {
                it?.serviceInfo?.packageName
            }
    }
}
