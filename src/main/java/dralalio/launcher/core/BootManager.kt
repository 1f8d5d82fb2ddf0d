/*
 * Builds the launcher's root object at startup. Construction starts three loaders in parallel on
 * the IO dispatcher: remote config, default shared preferences and a database-backed snapshot.
 * boot blocks until all three are ready, wraps them in a LauncherRoot, and brings stored settings
 * up to version 430 through threshold checks. It then creates a setup task or resumes normal work,
 * such as listening for the default launcher and refreshing the widget.
 */
package dralalio.launcher.core

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.preference.PreferenceManager
import app.purchase.FeatureFlags
import app.purchase.IconKind
import app.purchase.ReinitItemInfoTask
import app.purchase.SetupTask
import dralalio.launcher.savesystem.DatabaseProvider
import dralalio.launcher.savesystem.RemoteConfigManager
import dralalio.launcher.util.SdkVersionFlags
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class BootManager(context: Context) : CoroutineScope by MainScope() {
    private val context: Context
    private val pendingConfig: PendingConfig

    init {
        // An Application is kept as is; any other context is replaced by its application context,
        // so the loaders capture an application-wide context.
        this.context = if (context is Application) context else context.applicationContext
        // Must follow the assignment above, since the loaders use this.context; the IO work starts
        // here, before boot is called.
        this.pendingConfig = createPendingConfig(this.context)
    }

    /**
     * runBlocking parks the calling thread until the loaders finish; since they started at
     * construction, the wait is about as long as the slowest one still running.
     */
    fun boot(): LauncherRoot = runBlocking {
        val launcher = LauncherRoot(pendingConfig.await())
        launcher.lockScreen
        launcher.backHandler
        launcher.backHandler.isLauncherPromptSuppressed()
        
        if (FeatureFlags.shouldRefreshAllIcons()) {
             ReinitItemInfoTask(launcher, ReinitItemInfoTask.ReinitType.ALL_ICONS)
        }

        migrateIfNeeded(launcher)
        
        val needsSetup = computeNeedsSetup(launcher)
        if (needsSetup) {
            SetupTask(launcher, FeatureFlags.isSetupDisabled())
        } else {
            // Reached only when setup is not disabled and the boot state is 1; labels are
            // reinitialised only if SystemStateChecker reports a change.
            launcher.backHandler.listenForDefaultLauncher()
            launcher.appManager.refreshWidget()
            if (SystemStateChecker(launcher).isStateChanged()) {
                ReinitItemInfoTask(launcher, ReinitItemInfoTask.ReinitType.ALL_LABELS)
            }
        }

        if (FeatureFlags.isNavigatorEnabled()) {
            // An icon update of every item (null) of whatever kind (IconKind.UNKNOWN): all icons.
            ReinitItemInfoTask(launcher, ReinitItemInfoTask.ReinitType.ALL_ICONS)
        }

        launcher
    }

    private fun computeNeedsSetup(launcher: LauncherRoot): Boolean {
        // A disabled setup counts as needing setup, which sends boot into the SetupTask branch;
        // any stored boot state other than 0 or 1 makes error throw IllegalStateException.
        if (FeatureFlags.isSetupDisabled()) return true
        
        // Boot state 0 means setup has not finished yet, 1 means it has
        return when (readBootState(launcher.preferences)) {
            0 -> true
            1 -> false
            else -> error("Check failed.")
        }
    }

    // 430 is the current version code
    private fun migrateIfNeeded(launcher: LauncherRoot) {
        // A fresh install has no stored version, so 430 is written and returned and every upgrade
        // step is skipped.
        val currentVersion = getOrInitVersion(launcher)
        
        if (currentVersion != 430) {
            applyUpgrades(launcher, currentVersion, 430)
        } else if (FeatureFlags.isLegacyUpgradeEnabled()) {
            // Starting from 429, no threshold check in applyUpgrades passes, so this only applies
            // an empty editor and launches onVersionUpgraded(429, 430).
            applyUpgrades(launcher, 429, 430)
        }
    }

    private fun getOrInitVersion(launcher: LauncherRoot): Int {
        val prefs = launcher.preferences
        val version = prefs.getInt("dralalio.launcher.key.VERSION_NAME", 0)
        return version.takeIf { it != 0 } ?: run {
            val editor = prefs.edit()
            editor.putInt("dralalio.launcher.key.VERSION_NAME", 430)
            editor.apply()
            430
        }
    }

    private fun applyUpgrades(launcher: LauncherRoot, currentVersion: Int, targetVersion: Int) {
        val prefs = launcher.preferences
        // All edits are staged on this one editor while reads go to prefs, so no read sees an
        // earlier staged edit; when two steps write the same key, the later one wins.
        val editor = prefs.edit()

        if (currentVersion <= 119) editor.remove("dralalio.launcher.key.HIGH_USAGE_COUNT")
        if (currentVersion <= 120) launcher.widgets2.resetDialogs()
        
        // Example: from 125 with isAtLeastApi25 false and N_SHORTCUTS_INITIALIZED true, this sets
        // BP_APP_SHORTCUTS_INITIALIZED true, but the 136 step below then sets both keys to false
        // on the same editor.
        if (currentVersion <= 125 && !SdkVersionFlags.isAtLeastApi25) {
            val nShortcutsInitialized = prefs.getBoolean("dralalio.launcher.key.N_SHORTCUTS_INITIALIZED", false)
            if (nShortcutsInitialized) {
                editor.putBoolean("dralalio.launcher.key.BP_APP_SHORTCUTS_INITIALIZED", true)
                editor.putBoolean("dralalio.launcher.key.N_SHORTCUTS_INITIALIZED", false)
            }
        }

        if (currentVersion <= 136) {
            editor.putBoolean("dralalio.launcher.key.BP_APP_SHORTCUTS_INITIALIZED", false)
            editor.putBoolean("dralalio.launcher.key.N_SHORTCUTS_INITIALIZED", false)
        }

        if (currentVersion <= 140) editor.putBoolean("dralalio.launcher.key.N_SHORTCUTS_INITIALIZED", false)
        if (currentVersion <= 157) {
            editor.remove("dralalio.launcher.key.CHANGELOG_VERSION_CODE")
            editor.putInt("dralalio.launcher.key.CHANGELOG_VERSION_CODE", 156)
        }
        if (currentVersion <= 161) editor.putBoolean("dralalio.launcher.key.NEW_YEAR_SPECIAL", true)

        // LIMIT_MOST_USED_APPS is dropped for every version below 290; SHOW_MOST_USED_APPS is set
        // to false only if it was true.
        if (currentVersion < 290) {
            val isLegacyOptionEnabled = prefs.getBoolean("dralalio.launcher.key.LIMIT_MOST_USED_APPS", false)
            if (isLegacyOptionEnabled) editor.putBoolean("dralalio.launcher.key.SHOW_MOST_USED_APPS", false)
            editor.remove("dralalio.launcher.key.LIMIT_MOST_USED_APPS")
        }

        if (currentVersion < 340) ReinitItemInfoTask(launcher, ReinitItemInfoTask.ReinitType.APP_FLAGS)

        if (currentVersion < 390) editor.remove("dralalio.launcher.key.WEATHER_ALLOW_LEGACY")

        if (currentVersion < 401) {
            val widgetSwapActive = prefs.getBoolean("dralalio.launcher.key.SWAP_CLOCK_WITH_WIDGET", false)
            // From below 400 an active swap is always turned off; from 400 it is turned off only
            // when isUpdateAvailable is false.
            if (widgetSwapActive && (currentVersion < 400 || !launcher.backHandler.isUpdateAvailable)) {
                editor.putBoolean("dralalio.launcher.key.SWAP_CLOCK_WITH_WIDGET", false)
            }
        }

        if (currentVersion < 410) {
            editor.remove("dralalio.launcher.key.WALLPAPER_PRIMARY_COLOR_UNDERNEATH_WHITE_TEXT")
            editor.remove("dralalio.launcher.key.WALLPAPER_IS_PRIMARY_TEXT_COLOR_LIGHT")
            
            // Uses the package's install time, or the current time if getPackageInfo throws
            // NameNotFoundException.
            launcher.backHandler.setFirstStartTime(
                try {
                    launcher.context.packageManager.getPackageInfo("dralalio.launcher", 0).firstInstallTime
                } catch (e: PackageManager.NameNotFoundException) {
                    System.currentTimeMillis()
                }
            )
            launcher.taskRunner.runBoot(launcher)
        }

        if (currentVersion < 424) {
            launcher.iconManager.applyShape(launcher, true)
        }

        editor.apply()
        // Launched in the launcher's own scope rather than runBlocking's, so boot does not wait
        // for onVersionUpgraded to finish.
        launcher.launch { launcher.onVersionUpgraded(currentVersion, targetVersion) }
    }

    /**
     * Each async starts at once in this object's MainScope on the IO dispatcher, so the three
     * loads run concurrently.
     */
    private fun createPendingConfig(context: Context) = PendingConfig(
        context = context,
        saveSystem = async(Dispatchers.IO) { RemoteConfigManager(context) },
        preferences = async(Dispatchers.IO) { PreferenceManager.getDefaultSharedPreferences(context) },
        settings = async(Dispatchers.IO) { LauncherSnapshot(DatabaseProvider.createDatabase(context)) }
    )

    class PendingConfig(
        private val context: Context,
        private val saveSystem: Deferred<RemoteConfigManager>,
        private val preferences: Deferred<SharedPreferences>,
        private val settings: Deferred<LauncherSnapshot>
    ) {
        // Awaits in a fixed order; a failure in any loader is rethrown here and so surfaces from
        // boot.
        suspend fun await(): LauncherRoot.LauncherDependencies {
            val prefs = preferences.await()
            val manager = saveSystem.await()
            val sett = settings.await()
            return LauncherRoot.LauncherDependencies(context, prefs, manager, sett)
        }
    }

    companion object {
        /**
         * A missing key reads as 0, so an install that never stored a boot state counts as needing
         * setup.
         */
        fun readBootState(preferences: SharedPreferences) = preferences.getInt("dralalio.launcher.key.BOOT_STATE", 0)
    }
}
