/*
 * Detects whether locale, package version code or SDK level changed since the last saved state by
 * comparing a composed key against the one in prefs. The companion stores the last database update
 * time.
 */
package dralalio.launcher.core

import android.os.Build

import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.SdkVersionFlags

import java.util.Locale

class SystemStateChecker(private val host: LauncherContext) {
    /**
     * Computed once, so a locale change after construction is not seen by this instance.
     */
    private val stateKey = buildStateKey()

    private fun buildStateKey(): String {
        val lang = if (SdkVersionFlags.isAtLeastApi24) {
            host.context.resources.configuration.locales.toLanguageTags()
        } else {
            Locale.getDefault().toString()
        }
        val versionCode = LauncherUtil.getPackageVersionCode(host.context.packageManager, host.context.packageName)
        // For example, tags "en-US", version 42 and SDK 34 give "en-US-42-34-1".
        return "$lang-$versionCode-${Build.VERSION.SDK_INT}-1"
    }

    fun saveState() {
        // Skips the write when the stored key already matches.
        if (!isStateChanged()) return
        val editor = host.prefs().edit()
        editor.putString("dralalio.launcher.key.SYSTEM_STATE", stateKey)
        editor.apply()
    }

    /** Stores the current state once the labels have been rebuilt for it (ReinitItemInfoTask). */
    fun commit() = saveState()

    fun isStateChanged(): Boolean {
        // A missing key reads as null, so a first run always counts as changed.
        return stateKey != host.prefs().getString("dralalio.launcher.key.SYSTEM_STATE", null)
    }

    companion object {
        fun saveUpdateTime(host: LauncherContext): Long {
            val timeMillis = System.currentTimeMillis()
            val editor = host.prefs().edit()
            editor.putLong("dralalio.launcher.key.LAST_UPDATED_DB_TIME", timeMillis)
            editor.apply()
            return timeMillis
        }

        fun loadUpdateTime(host: LauncherContext): Long {
            return host.prefs().getLong("dralalio.launcher.key.LAST_UPDATED_DB_TIME", 0L)
                .let { if (it == 0L) saveUpdateTime(host) else it }
        }
    }
}
