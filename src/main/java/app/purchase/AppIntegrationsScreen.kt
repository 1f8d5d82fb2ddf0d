package app.purchase

import dralalio.launcher.R
import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.util.UrlUtils
import de.Maxr1998.modernpreferences.Preference
import de.Maxr1998.modernpreferences.PreferenceScreen
import de.Maxr1998.modernpreferences.PreferencesAdapter
import de.Maxr1998.modernpreferences.preferences.SwitchPreference
import de.Maxr1998.modernpreferences.preferences.TwoStatePreference

class AppIntegrationsScreen(
    ln: LauncherRoot,
) : BasePreference(ln, "KEY_SCREEN_APP_INTEGRATIONS") {
    // Keeps the Sesame switch in sync with the current integration state.
    private fun refreshSesameState() {
        // Every resume calls this, so it must cost nothing when the install state has not changed.
        val isAppInstalled = host.sesame.isEdgeSupported()
        val pref = sesamePref
        // When the preference already holds the install state, nothing is written and no rebind is
        // requested.
        if (pref.checked == isAppInstalled) return

        pref.checked = isAppInstalled
        // The rebind is requested only after a real change, so an unchanged state costs no view
        // update.
        pref.requestRebind()
    }

    /**
     * Assigned only in buildItem. Calling refreshSesameState before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var sesamePref: SwitchPreference

    override fun buildItem(builder: PreferenceScreen.Builder): PreferenceScreen {
        val screen = PreferenceScreen.Builder(builder, key).apply {
            titleRes = R.string.pref_app_integrations
            summaryRes = R.string.pref_app_integrations_summary
            iconVisible = false
            dividerAllowedBelow = true
        }
        SwitchPreference("KEY_SESAME").apply {
            titleRes = R.string.pref_sesame_integration
            summaryRes = R.string.pref_sesame_integration_summary
            iconRes = R.drawable.ic_sesame_24dp
            checkedChangeListener = (object : TwoStatePreference.OnCheckedChangeListener {
                override fun onCheckedChanged(
                    preference: TwoStatePreference,
                    holder: PreferencesAdapter.ViewHolder?,
                    checked: Boolean,
                ): Boolean {
                    // The result comes from the sesame handler, which also receives the preference
                    // itself.
                    return host.sesame.setIntegrationStateIfChanged(checked, preference)
                }
            })
            persistent = false
            defaultValue = host.sesame.isEdgeSupported()
            screen.addPreferenceItem(this)
            // Stored so that onResume can update this row after the app is installed or removed
            // elsewhere.
            sesamePref = this
        }

        Preference("KEY_KLWP").apply {
            titleRes = R.string.klwp_integration
            summaryRes = R.string.klwp_integration_summary
            iconRes = R.drawable.ic_klwp_24dp
            clickListener = (object : Preference.OnClickListener {
                override fun onClick(preference: Preference, holder: PreferencesAdapter.ViewHolder): Boolean {
                    val url = "https://help.app.example/article/59-klwp-integration"
                    UrlUtils.instance.openUrl(context, url, holder.itemView)
                    return false
                }
            })
            screen.addPreferenceItem(this)
        }
        val built = screen.build()
        builder.addPreferenceItem(built)
        return built
    }

    override val title: String?
        get() = null

    override fun onResume() {
        super.onResume()
        // The install state can change while the screen is in the background, so it is checked
        // again on every resume.
        refreshSesameState()
    }
}
