/*
 * Records one app launch as an Event holding the launch timestamp, the app id and a count of 1.
 * The insert runs on the IO dispatcher, and any exception from it is swallowed.
 */
package app.purchase

import dralalio.launcher.core.LauncherRoot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LogLaunchCoroutine(
    private val launchItem: LaunchItem,
    private val appInfo: AppInfo,
    private val launcher: LauncherRoot,
) {
    suspend operator fun invoke() {
        withContext(Dispatchers.IO) {
            val event = Event(launchItem.timestamp, appInfo.id, 1L)
            try {
                launcher.database.eventDao().insert(event)
            } catch (e: Exception) {
                // A launch that cannot be recorded is silently ignored
            }
        }
    }
}
