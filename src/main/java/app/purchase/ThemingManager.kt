package app.purchase

import android.app.Activity
import androidx.core.content.edit
import dralalio.launcher.R
import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.dialog.ChoiceSheet
import dralalio.launcher.util.SdkVersionFlags
import java.lang.ref.WeakReference

class ThemingManager(val launcher: LauncherRoot) {

    private inner class BackgroundModeDialog(
        private val currentMode: Int,
        private val activityRef: WeakReference<Activity>
    ) {

        /**
         * Modes are listed as 0, then 3 only from API 29, then 2 and 1; the current mode is
         * removed, so picking any listed item always changes the stored value.
         */
        fun configureDialog(k: ChoiceSheet<Int>.Builder) {
            k.setTitleRes(R.string.pref_background_color_mode)
            k.addItem(id = 0, title = getBackgroundModeLabel(0))
            if (SdkVersionFlags.isAtLeastApi29) {
                k.addItem(
                    id = 3,
                    titleRes = R.string.background_color_hybrid
                )
            }
            k.addItem(id = 2, title = getBackgroundModeLabel(2))
            k.addItem(id = 1, title = getBackgroundModeLabel(1))
            k.removeItem(item = currentMode)
            k.addSwitchItem(
                id = CHOICE_BLACK,
                titleRes = R.string.pref_use_black_as_dark_theme,
                messageRes = R.string.pref_use_black_as_dark_theme_summary
            )
            // The black switch is only offered while the option is off.
            if (useBlackAsDarkTheme) {
                k.removeItem(item = CHOICE_BLACK)
            }
            k.showChoiceSheet { choices ->
                val blackAsDarkTheme = CHOICE_BLACK in choices
                // The theme refresh and activity recreation run only when the switch state
                // actually flipped.
                if (blackAsDarkTheme != useBlackAsDarkTheme) {
                    useBlackAsDarkTheme = blackAsDarkTheme
                    val activity = activityRef.get()
                    // The weak reference lets a closed activity be collected, so the restart is
                    // skipped when it is gone or cannot recreate.
                    if (activity != null && activity.canRecreate()) {
                        launcher.appearance.refreshTheme()
                        activity.recreate()
                    }
                }
                // Throws NoSuchElementException if only the black switch came back with no mode.
                val result = choices.first { it != CHOICE_BLACK }
                if (currentMode != result) {
                    preferences
                        .edit {
                            putInt("dralalio.launcher.key.DARK_BACKGROUND_MODE", result)
                        }
                    notifyThemeChanged()
                }
            }
        }
    }

    private inner class TextModeDialog(
        private val currentMode: Int
    ) {

        fun configureDialog(k: ChoiceSheet<Int>.Builder) {
            k.setTitleRes(R.string.pref_on_wallpaper_color_mode)
            for (mode in listOf(0, 1, 2)) {
                k.addItem(id = mode, title = getTextModeLabel(mode))
            }
            k.removeItem(item = currentMode)
            k.showChoiceSheet { choices ->
                require(choices.size == 1)
                // Captured before the new mode is applied, so the comparison below sees the old
                // and new values.
                val oldIsDarkText = isDarkText()
                val newMode = choices.first()
                if (currentMode != newMode) {
                    applyDarkText(newMode)
                    preferences
                        .edit {
                            putInt("dralalio.launcher.key.DARK_TEXT_MODE", newMode)
                        }
                    // The theme is refreshed only when the dark-text result flips, not on every
                    // mode change.
                    if (oldIsDarkText != isDarkText()) {
                        launcher.appearance.refreshTheme()
                    }
                }
            }
        }
    }

    companion object {

        // Item id of the black dark theme switch in the background mode sheet
        const val CHOICE_BLACK = -1
    }
}
