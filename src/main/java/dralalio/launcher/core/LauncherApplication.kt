/*
 * Boots the launcher's single LauncherRoot and turns on extra checks in debuggable builds.
 * onCreate sets the debug flag, then initialize stores a BootManager. The first obtainRootScreen
 * call boots the root from that manager under a lock, then drops the manager. from, launcherApp
 * and get all return that same root. onTerminate releases the root and clears ready, so the next
 * initialize builds a new BootManager.
 */
package dralalio.launcher.core

import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.StrictMode
import app.purchase.AppUtils
import common.DebugPolicies

/**
 * Application that lazily builds the [LauncherRoot] from a [BootManager].
 */
class LauncherApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        configureDebugMode()
        initialize(this)
    }

    override fun onTerminate() {
        super.onTerminate()
        rootScreen?.release()
        rootScreen = null
        // A later start boots again.
        ready = false
    }

    private fun configureDebugMode() {
        // isDebuggable reads this field, so it reports false until onCreate has run.
        debuggable = (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        if (!debuggable) return
        DebugPolicies.enable(DebugPolicies.Options())
        enableStrictMode()
    }

    private fun enableStrictMode() {
        val threadPolicy = StrictMode.ThreadPolicy.Builder()
            .detectAll()
            .permitDiskReads()
            .permitDiskWrites()
            .penaltyLog()
            .penaltyDialog()
            .build()
        // Main-thread disk access is allowed; every other detected violation is logged and shown
        // in a dialog.
        StrictMode.setThreadPolicy(threadPolicy)

        val vmPolicy = StrictMode.VmPolicy.Builder().apply {
            AppUtils.applyStrictPolicy(this)
        }.penaltyLog().build()
        StrictMode.setVmPolicy(vmPolicy)
    }

    companion object {
        val isDebuggable: Boolean
            get() = debuggable

        private var dependencies: BootManager? = null
        private var debuggable: Boolean = false
        @Volatile
        private var rootScreen: LauncherRoot? = null
        private var ready = false

        fun obtainRootScreen(context: Context): LauncherRoot? {
            // Double-checked locking on the volatile root.
            val existing = rootScreen
            if (existing != null) {
                return existing
            }
            synchronized(this) {
                val lockedRoot = rootScreen
                if (lockedRoot == null) {
                    // This is a no-op once ready is true, so it only builds a BootManager if
                    // onCreate has not already done so.
                    initialize(context)
                    val root = dependencies!!.boot()
                    rootScreen = root
                    // Cleared after booting so that, after onTerminate resets ready, the next
                    // initialize passes its require check.
                    dependencies = null
                    return root
                }
                return lockedRoot
            }
        }

        /** The root, booted on the first call. */
        fun from(context: Context): LauncherRoot = obtainRootScreen(context)!!

        fun launcherApp(context: Context): LauncherRoot = from(context)

        operator fun get(context: Context): LauncherRoot = from(context)

        /** Whether the root has been booted. */
        val isReady: Boolean
            get() = rootScreen != null

        @Synchronized
        fun initialize(context: Context) {
            if (ready) {
                return
            }
            // Throws IllegalArgumentException if a BootManager is still held while ready is false.
            require(dependencies == null)
            dependencies = BootManager(context)
            ready = true
        }
    }
}
