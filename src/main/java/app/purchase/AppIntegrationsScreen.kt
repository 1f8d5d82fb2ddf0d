package app.purchase

import dralalio.launcher.R
import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.util.UrlUtils
import de.Maxr1998.modernpreferences.preferences.gcjCJ7xhH70RZt5ezP1w
import de.Maxr1998.modernpreferences.preferences.uM7zr7Clhhj0vgZ2fbD52EeISW14

class AppIntegrationsScreen(
    ln: LauncherRoot,
) : BasePreference(ln, "KEY_SCREEN_APP_INTEGRATIONS") {
    // Keeps the Sesame switch in sync with the current integration state.
    private fun refreshSesameState() {
        // Every resume calls this, so it must cost nothing when the install state has not changed.
        val isAppInstalled = host.sesame.isAppInstalled()
        val pref = sesamePref
        // When the preference already holds the install state, nothing is written and no rebind is
        // requested.
        if (pref.SvYobq5Vjt47bkqcLd() == isAppInstalled) return

        pref.kGZfNSVhkmOI(isAppInstalled)
        // The rebind is requested only after a real change, so an unchanged state costs no view
        // update.
        pref.requestRebind()
    }

    /**
     * Assigned only in buildItem. Calling refreshSesameState before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var sesamePref: gcjCJ7xhH70RZt5ezP1w

    override fun buildItem(builder: PreferenceScreen.Builder): PreferenceScreen {
        val screen = PreferenceScreen.Builder(builder, key).apply {
            titleRes = R.string.pref_app_integrations
            summaryRes = R.string.pref_app_integrations_summary
            iconVisible = false
            dividerAllowedBelow = true
        }
        gcjCJ7xhH70RZt5ezP1w("KEY_SESAME").apply {
            titleRes = R.string.pref_sesame_integration
            summaryRes = R.string.pref_sesame_integration_summary
            iconRes = R.drawable.ic_sesame_24dp
            EXTi5zaHt1Cm55696Kf(object : uM7zr7Clhhj0vgZ2fbD52EeISW14.GGMXRmbppJbqdK6 {
                override fun p0rFWOjWEkL(
                    preference: uM7zr7Clhhj0vgZ2fbD52EeISW14,
                    holder: PreferenceListAdapter.ViewHolder,
                    checked: Boolean,
                ): Boolean {
                    // The result comes from the sesame handler, which also receives the preference
                    // itself.
                    return host.sesame.enableFromPreference(checked, preference)
                }
            })
            L0SNYttqGhD(false)
            gQ1eflyMNE0sPNnG2(host.sesame.isAppInstalled())
            screen.addPreference(this)
            // Stored so that onResume can update this row after the app is installed or removed
            // elsewhere.
            sesamePref = this
        }

        PreferenceItem("KEY_KLWP").apply {
            titleRes = R.string.klwp_integration
            summaryRes = R.string.klwp_integration_summary
            iconRes = R.drawable.ic_klwp_24dp
            setOnClickListener(object : PreferenceItem.OnClickListener {
                override fun onClick(preference: PreferenceItem, holder: PreferenceListAdapter.ViewHolder): Boolean {
                    val url = "https://help.app.example/article/59-klwp-integration"
                    UrlUtils.instance.openUrl(context, url, holder.view)
                    return false
                }
            })
            screen.addPreference(this)
        }
        val built = screen.build()
        builder.addPreference(built)
        return built
    }

    override fun getTitle(): String? {
        return null
    }

    override fun onResume() {
        super.onResume()
        // The install state can change while the screen is in the background, so it is checked
        // again on every resume.
        refreshSesameState()
    }
}
