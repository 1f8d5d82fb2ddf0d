package app.purchase

import dralalio.launcher.core.LauncherScreen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * These packages were removed, or their apps stayed disabled for three days: their App rows are kept
 * a while longer, marked with bit 0x200 (instead of 0x100) and the time, so that a reinstall finds
 * them again. AppsChangedTask deletes a row that has been marked so for 14 days.
 */
class HideItemsTask(
    private val launcher: LauncherScreen,
    private val items: List<TimestampedName>,
) {
    init {
        launcher.launch {
            withContext(Dispatchers.IO) {
                markApps(launcher, items) { initializer, app ->
                    initializer.setHidden(app, false)
                    initializer.setNew(app, true)
                }
            }.dispatchChanges()
        }
    }
}
