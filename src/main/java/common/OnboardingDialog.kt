package common

import androidx.core.content.edit
import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.util.LauncherUtil

/**
 * The "onboarding" search command: every onboarding card counts as unseen again (the stored card
 * flags are cleared); with [restart] the launcher restarts, so the cards are read anew and show.
 */
class OnboardingDialog(launcher: LauncherRoot, restart: Boolean) {
    init {
        launcher.preferences.edit(commit = true) { remove("dralalio.launcher.key.ONBOARDING_FLAGS") }
        if (restart) LauncherUtil.restartApp(launcher.context)
    }
}
