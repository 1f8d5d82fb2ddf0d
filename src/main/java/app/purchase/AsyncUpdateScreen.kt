package app.purchase

import dralalio.launcher.core.LauncherRoot
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

abstract class AsyncUpdateScreen(
    launcher: LauncherRoot,
    source: ItemSource,
    allowedIds: Array<Int> = arrayOf(),
    entry: AppEntry = launcher.homeScreen.swipeController
): ScreenBase(launcher, source, allowedIds, entry) {
    private var job: Job? = null

    override fun clearRefreshPending() {
        super.clearRefreshPending()
        if(!isSelectable) {
            cancelJob()
        }
    }

    /**
     * A feed this screen shows (its allowed ids) changed: the rows load again while it is shown.
     */
    override fun onItem(idHash: Int) {
        if (isSelectable) launchUpdate()
    }

    // Loads the list contents in a coroutine; the list is refreshed afterwards if still active.
    abstract suspend fun updateHsiListAndScrollbarAsync()

    override fun refreshAndNotify() {
        super.refreshAndNotify()
        if (isSelectable) launchUpdate()
    }

    final override fun launchUpdate(): Boolean {
        // Only the newest update may finish, so any earlier load still running is cancelled first.
        job?.cancel()
        job = getLauncher().launch {
            updateHsiListAndScrollbarAsync()
            // A cancelled job can still return from updateHsiList; skip the refresh so a
            // superseded load never overwrites the list.
            if(!isActive) return@launch
            refreshList()
            job = null
        }
        return false
    }

    protected fun cancelJob() {
        job?.cancel()
        job = null
    }

    /**
     * Brackets a change of the screen's data (e.g. a DAO write) as one list update: loads still
     * running are cancelled at the start, and the list loads once at the end.
     */
    protected fun beginUpdate() {
        cancelJob()
    }

    protected fun endUpdate() {
        launchUpdate()
    }
}
