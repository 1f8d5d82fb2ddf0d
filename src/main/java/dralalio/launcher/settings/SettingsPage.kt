package dralalio.launcher.settings

import android.view.animation.AnimationUtils
import dralalio.launcher.R
import dralalio.launcher.dialog.DialogHost
import dralalio.launcher.dialog.RecyclerSheetDialog
import app.purchase.PreferenceViewHolder
import de.Maxr1998.modernpreferences.PreferenceScreen

class SettingsPage(dialogHost: DialogHost, factory: SettingsFactory) : RecyclerSheetDialog<SettingsFactory>(dialogHost,
        factory,
        "TEST"), PreferenceViewHolder.Listener {

        private val adapter = factory.repository.createRootScreen()

    init {
        recyclerView.apply {
            layoutAnimation = AnimationUtils.loadLayoutAnimation(host.ui,
                    R.anim.settings_layout_fall_down)

            adapter = this@SettingsPage.adapter
        }
        adapter.setListener(this)
    }

    override fun onSettingChanged(screen: PreferenceScreen, changed: Boolean) {
        // The header is updated via post. A screen with no title resource (-1) and empty title
        // text throws.
        headerTextView.post {
            headerTextView.text = if (screen.titleRes != -1) {
                ui.getString(screen.titleRes)
            } else if (screen.titleText.isNotEmpty()) {
                screen.titleText
            } else throw IllegalStateException()
        }

        // Reattaching and scheduling the layout animation replays the fall-down animation on every
        // settings change.
        adapter.attachTo(recyclerView)
        recyclerView.scheduleLayoutAnimation()
    }

}
