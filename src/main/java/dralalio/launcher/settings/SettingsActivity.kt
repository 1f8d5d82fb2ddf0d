/*
 * Hosts the settings screens inside an activity whose current screen lives in the shared
 * SettingsViewModel, so it is rebuilt from there after recreation. onCreate builds a presenter for
 * the ViewModel's current screen and registers as its listener, and each later selection swaps
 * that presenter. Back presses go first to the base class, then to the presenter, and only then
 * leave by recreating the home activity.
 */
package dralalio.launcher.settings

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.activity.viewModels
import dralalio.launcher.R
import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.dialog.ScreenKind
import dralalio.launcher.ui.BaseActivity
import dralalio.launcher.ui.TextViewFontFactory
import app.purchase.SettingsScreen
import de.Maxr1998.modernpreferences.PreferenceScreen

class SettingsActivity : BaseActivity(), SelectionListener, SettingsViewModelOwner {

    override lateinit var container: ViewGroup

    override val viewModel: SettingsViewModel by viewModels()

    private lateinit var presenter: SettingsScreen

    private val launcherScreen: LauncherRoot
        get() = component

    override val priority: ScreenKind
        get() = ScreenKind.SETTINGS

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate and setContentView, so the font factory is installed before
        // any view is inflated.
        TextViewFontFactory.install(this)
        super.onCreate(savedInstanceState)

        setTheme(component.themeProvider.settingsTheme)
        setContentView(R.layout.settings_activity)
        container = findViewById(R.id.dialog_root_view)
        window.decorView.systemUiVisibility = (window.decorView.systemUiVisibility
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)

        // The state comes from the ViewModel rather than the intent, so after recreation the last
        // selected screen is shown instead of the root.
        val state = viewModel.state
        val screen = state.buildItem(PreferenceScreen.Builder(this))
        presenter = state.createSetting(this, SettingsScreen.ChildEntry(state, screen))
        screen.requestRebind()

        // Registered last, once the presenter exists, because onSelected replaces the presenter
        // and calls animateOut on the old one.
        viewModel.setListener(this)
    }

    override fun onStart() {
        super.onStart()

        launcherScreen.navigator.dismissDownloadNotification()
        presenter.onDismiss()
    }

    override fun onSelected(item: SettingsScreen.ChildEntry) {
        // The old presenter animates out before the new one for the same entry is created and
        // animated in.
        presenter.animateOut()
        presenter = item.view.createSetting(this, item)
        presenter.animateIn()
    }

    override fun interceptBackPress(): Boolean {
        if (super.interceptBackPress()) {
            return true
        }
        if (presenter.openPending()) {
            return true
        }

        // Reached only when neither the base class nor the presenter consumed the press; returning
        // false lets the default back handling run.
        component.eventDispatcher.recreateHomeActivity()
        return false
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.animateOut()
        // The ViewModel outlives the activity, so this is unregistered here to keep it from
        // holding a destroyed activity.
        viewModel.removeListener(this)
    }

    override fun finish() {
        super.finish()
        // Called after super.finish so these animations apply to the closing transition.
        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom)
    }
}
