/*
 * Confirms applying the icon pack named by the "packageName" extra. onCreate checks the extra and
 * the package, inflates the dialog, then loads the pack's label and icon in a coroutine. The
 * positive button gets its listener only once those arrive. Confirming stores the pack, restarts
 * the launcher with a fade and finishes.
 */
package dralalio.launcher.icon

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import dralalio.launcher.R
import dralalio.launcher.dialog.ScreenKind
import dralalio.launcher.ui.ImmersiveLauncherActivity
import dralalio.launcher.util.LauncherUtil
import app.purchase.ErrorLogger
import app.purchase.animateFadeIn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ApplyIconPackActivity : ImmersiveLauncherActivity() {

    override val priority: ScreenKind
        get() = ScreenKind.NONE
    override val container: ViewGroup
        get() = findViewById(android.R.id.content)
    override val extraFlags: Int
        get() = 512

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val packageName = intent.getStringExtra("packageName")
        // A missing extra or an unknown package ends in cancelApply before any theme or layout is
        // set.
        if (packageName == null) {
            cancelApply()
            return
        }
        val info = LauncherUtil.getApplicationInfoOrNull(packageManager, packageName)
        if (info == null) {
            cancelApply()
            return
        }
        // The theme is set before setContentView so the inflated views pick it up.
        setTheme(component.getAppTheme().getThemeResId())
        setContentView(R.layout.add_item_activity_shortcut)
        val scrim = findViewById<View>(R.id.scrim)
        val iconImageView = findViewById<AppCompatImageView>(R.id.icon_image_view)
        val headerTextView = findViewById<TextView>(R.id.header_text_view)
        val contentTextView = findViewById<TextView>(R.id.content_text_view)
        val positiveButton = findViewById<TextView>(R.id.button_positive)
        val negativeButton = findViewById<TextView>(R.id.button_negative)
        negativeButton.setOnClickListener { finish() }
        headerTextView.text = getString(R.string.icon_pack_apply)
        scrim.setOnClickListener { finish() }
        // Tapping the scrim dismisses the screen like the negative button; the scrim fades in
        // after a 300 ms delay.
        scrim.animateFadeIn()
            .setStartDelay(300L)
            .start()
        launch {
            // Loading goes through the package manager, so it runs on the IO dispatcher; the code
            // after it resumes on the launching context to touch views.
            val (label, icon) = withContext(Dispatchers.IO) {
                info.loadLabel(packageManager) to info.loadIcon(packageManager)
            }
            iconImageView.setImageDrawable(icon)
            contentTextView.text = label
            // Until this runs, the positive button has no listener; the loaded label becomes the
            // pack's display name.
            positiveButton.setOnClickListener {
                component.iconManager.setIconPack(
                    component,
                    IconPackInfo(packageName, label.toString())
                )
                LauncherUtil.startOwnLauncherWithFade(this@ApplyIconPackActivity)
                finish()
            }
        }
    }

    /**
     * Reports an unknown error through ErrorLogger and closes the screen when the target package
     * cannot be resolved.
     */
    private fun cancelApply() {
        ErrorLogger.showUnknownError(this)
        finish()
    }
}

/** The launcher's theme manager, whose theme the activities over other apps take. */
private fun dralalio.launcher.core.LauncherRoot.getAppTheme() = themeProvider

private fun app.purchase.ThemingManager.getThemeResId() = theme
