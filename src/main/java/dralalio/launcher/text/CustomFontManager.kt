package dralalio.launcher.text

import android.view.View
import app.purchase.ErrorLogger
import dralalio.launcher.R
import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.text.FontPreference.FontPreferenceModel.FontOptionEntry
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class CustomFontManager {
    private inner class FontChooserCallback(
        private val root: LauncherRoot,
        private val option: StandardFontOption
    ) : Function1<FontOption, Unit> {
        override fun invoke(p1: FontOption) {
            handleResult(p1)
        }

        fun handleResult(selected: FontOption) {
            // Types 1 and 3 open another screen and return before the equality check, so they
            // react even when already the current option.
            if (selected is StandardFontOption) {
                when (selected.fontType) {
                    // Type 1 never switches the font here; it opens the hybrid-mode sheet and
                    // reloads fonts from that sheet's checked listener.
                    1 -> {
                        root.container.showSheet { k ->
                            k.setTitleRes(R.string.font_hybrid_mode)
                            k.addMessage(R.string.font_hybrid_summary_mode)
                            k.addEnableToggle(
                                navigator = root.navigator,
                                initialState = applyHybridModeState(),
                                onToggleListener = { _, enabled ->
                                    applyHybridMode(enabled)
                                }
                            )
                            k.setCheckedListener { _, _ ->
                                reloadFonts(root)
                            }
                        }
                        return
                    }
                    3 -> {
                        launchChooser(root)
                        return
                    }
                }
            }
            // Re-selecting the current option changes nothing
            if (option == selected) {
                return
            }
            root.launch {
                // The change is applied 300 ms after selection, on root's coroutine scope.
                delay(300L)
                if (selected is StandardFontOption) {
                    // Throws IllegalArgumentException inside the coroutine if the type is already
                    // current.
                    require(currentFontType() != selected.fontType)
                    setFontType(selected.fontType)
                    notifyFontChanged()
                } else if (selected is FontHistoryOption) {
                    // A history font is applied only while the text renderer is enabled; otherwise
                    // the unavailable message is shown.
                    if (getScreen().textRenderer.isEnabled) {
                        useHistoryFile(selected.file)
                    } else {
                        showUnavailable(root)
                    }
                }
            }
        }
    }

    private class FontRemoveClickHandler(
        private val file: File,
        private val manager: CustomFontManager,
        option: FontOptionEntry,
        private val root: LauncherRoot
    ) : Function1<View, Boolean> {
        override fun invoke(p1: View): Boolean {
            return showRemoveDialog(p1)
        }

        fun showRemoveDialog(view: View): Boolean {
            root.container.showSheet { k ->
                k.setTitleOverride(manager.fontLabel(file.name))
                k.addMessage(R.string.font_remove_confirm_message)
                k.setPositiveButton(R.string.button_okay) { _, _ ->
                    try {
                        // An exception while deleting is logged and not rethrown.
                        file.delete()
                    } catch (e: Exception) {
                        ErrorLogger.log(e)
                    }
                }
                k.setSubtitle()
                k.setCheckedListener { _, _ ->
                    manager.reloadFonts(root)
                }
            }
            // Always reports the view event as handled.
            return true
        }
    }
}
