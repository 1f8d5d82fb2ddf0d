/*
 * Works out, off the main path, which stored launcher rows no longer match the installed
 * activities, then reports the result to the LayoutHost. Each installed activity from
 * queryActivities becomes a candidate for insertion. A stored row takes its key out of that set
 * only when its version code, check time, user flag and system flag all agree with the activity.
 * Rows with no activity are sorted into hide, remove or disable by their flag bits and age, or
 * only mark the result unavailable. The init block then hands each non-empty set to handleAction.
 */
package app.purchase

import android.content.pm.LauncherActivityInfo
import android.text.format.DateUtils
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.core.SystemStateChecker
import dralalio.launcher.util.AppFlags
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.PackageEntryList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppsChangedTask(
    private val host: LauncherContext,
    val database: LayoutHost
) {

    init {
        host.launch {
            // The database and PackageManager reads run on the IO dispatcher; the calls after it
            // run back in the host's coroutine.
            val changes = withContext(Dispatchers.IO) { computeChanges() }
            // This is set on every run, false included, before any action is handed over.
            database.setIgnoreNextAvailable(changes.unavailable)

            // The actions go out in a fixed order: delete, disable, add, hide.
            if (changes.removed.isNotEmpty()) {
                database.handleAction(
                    Companion.toKeyList(changes.removed),
                    LayoutHost.Action.REMOVE_DELETE
                )
            }

            if (changes.disabled.isNotEmpty()) {
                database.handleAction(
                    Companion.toKeyList(changes.disabled),
                    LayoutHost.Action.REMOVE_DISABLE
                )
            }

            if (changes.inserted.isNotEmpty()) {
                database.handleAction(
                    Companion.toKeyList(changes.inserted),
                    LayoutHost.Action.ADD
                )
            }

            if (changes.hidden.isNotEmpty()) {
                database.handleAction(
                    Companion.toKeyList(changes.hidden),
                    LayoutHost.Action.REMOVE_HIDE
                )
            }
        }
    }

    private fun computeChanges(): ChangeSet {
        val context = host.context
        val pm = context.packageManager
        val sdCardMounted = LauncherUtil.isSdCardMounted(context)
        val profileStateKey = SystemStateChecker.loadUpdateTime(host)
        val appRows = host.database.launcherDao().getAllRecords()
        val itemFactory = host
        val activities = database.queryActivities(null)
        val map = HashMap<AppKey, LauncherActivityInfo>(activities.size)
        val repository = host.userProfiles
        val insertReplace = HashSet<AppKey>()
        val remove = HashSet<AppKey>()
        val disable = HashSet<AppKey>()
        val hide = HashSet<AppKey>()
        val now = System.currentTimeMillis()
        val dayMillis = DateUtils.DAY_IN_MILLIS
        // With a row stamped five days ago, the hide threshold (now minus 3 days) is later, so the
        // row is hidden, but the remove threshold (now minus 14 days) is not.
        val removeThreshold = now - dayMillis * 14
        val hideThreshold = now - dayMillis * 3
        var unavailable = false
        var changed: Boolean

        // Every installed activity starts as a candidate for insertion; up-to-date rows drop out below.
        for (info in activities) {
            val key = AppKey(itemFactory, info)
            insertReplace.add(key)
            map[key] = info
        }

        for (row in appRows) {
            val packageName = row.packageName
            val key = AppKey(packageName, row.user, row.className)
            // The lookup finds an activity only when the key built from the row equals the key
            // built from that activity.
            val info = map[key]
            changed = false

            if (info == null) {
                // The stored row has no installed activity; its flag bits decide what happens to it.
                if (row.flags and 0x2 == 0x2 && !sdCardMounted) {
                    unavailable = true
                } else if (row.flags and 0x100 == 0x100) {
                    if (hideThreshold > row.timestamp) {
                        hide.add(key)
                    }
                } else if (row.flags and 0x200 == 0x200) {
                    if (removeThreshold > row.timestamp) {
                        remove.add(key)
                    }
                } else {
                    disable.add(key)
                }
            } else {
                // Here changed marks a row that agrees on all four checks, and only such a row
                // leaves insertReplace. Any mismatch leaves the key there to be added again.
                if (row.versionCode == LauncherUtil.getPackageVersionCode(pm, packageName)) {
                    if (profileStateKey <= row.lastChecked) {
                        if (repository.isAllowedUser(info.user) == (row.flags and 0x400 == 0x400)) {
                            if (AppFlags.isSystemApp(info.applicationInfo)
                                == (row.flags and 0x80 == 0x80)
                            ) {
                                changed = true
                            }
                        }
                    }
                }
            }

            if (changed) {
                insertReplace.remove(key)
            }
        }

        var message = "CheckAppsChangedTask: insertReplace=$insertReplace"
        message += " disable=$disable"
        message += " hide=$hide"
        message += " remove=$remove"

        return ChangeSet(insertReplace, remove, disable, hide, unavailable)
    }

    /**
     * inserted holds both new activities and activities whose stored row is out of date.
     */
    class ChangeSet(
        val inserted: HashSet<AppKey>, val removed: HashSet<AppKey>,
        val disabled: HashSet<AppKey>, val hidden: HashSet<AppKey>,
        val unavailable: Boolean
    )

    companion object {
        /**
         * Each key is mapped to its timestampedName, in the collection's iteration order, which
         * for a HashSet is unspecified.
         */
        fun toKeyList(collection: Collection<AppKey>): PackageEntryList<TimestampedName> {
            val result = PackageEntryList<TimestampedName>()
            for (key in collection) {
                result.add(key.timestampedName)
            }
            return result
        }
    }

}
