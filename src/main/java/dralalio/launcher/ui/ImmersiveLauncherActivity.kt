package dralalio.launcher.ui

import android.os.Bundle
import android.view.View
import dralalio.launcher.core.LauncherRoot

/**
 * An activity of the launcher drawn edge to edge behind the system bars; the status bar can be
 * hidden with [setFullscreen].
 */
abstract class ImmersiveLauncherActivity : BaseActivity() {

    /** The launcher's root, the same object as [component]. */
    val launcher: LauncherRoot
        get() = component

    /** System UI flags a subclass adds to the layout flags. */
    open val extraFlags: Int
        get() = 0

    private var fullscreen = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applySystemUiFlags()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // The system clears the hiding flags when the window loses focus, so they are set again.
        if (hasFocus) applySystemUiFlags()
    }

    /** Hides the status bar while [fullscreen] is true. */
    fun setFullscreen(fullscreen: Boolean) {
        if (this.fullscreen == fullscreen) return
        this.fullscreen = fullscreen
        applySystemUiFlags()
    }

    /** [extraFlags] changed with the status bar's [hidden] state: the flags are set again. */
    fun applyStatusBarHidden(hidden: Boolean) {
        applySystemUiFlags()
    }

    private fun applySystemUiFlags() {
        var flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or extraFlags
        if (fullscreen) {
            flags = flags or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
        window.decorView.systemUiVisibility = flags
    }
}
