package app.purchase

import dralalio.launcher.core.FirstStartTask
import dralalio.launcher.core.LauncherDependencies
import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.core.SystemStateChecker

/**
 * The setup of a first boot: shows the first-start dialog, runs the first-start work and, once the apps are loaded, stores the
 * system state and marks the setup as done (BOOT_STATE 1), so the next boot takes the normal path.
 * With [setupDisabled] the boot state is left as it is, so every boot runs the setup again.
 */
class SetupTask(
    private val launcher: LauncherRoot,
    private val setupDisabled: Boolean
) : LauncherDependencies {

    /** The first-start dialog, shown over home until the user accepts the terms. */
    private val firstStart = FirstStartModel()

    init {
        launcher.dialogManager.setDialog(firstStart)
        FirstStartTask(launcher, this)
    }

    override fun onAppsLoaded(items: List<ItemInfo>, systemState: SystemStateChecker) {
        systemState.saveState()
        firstStart.onAppsLoaded()
        if (setupDisabled) return
        launcher.preferences.edit()
            .putInt("dralalio.launcher.key.BOOT_STATE", 1)
            .apply()
    }
}
