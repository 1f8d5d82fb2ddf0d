/*
 * Builds two bottom-sheet dialogs that toggle a widget setting. Each sheet shows a looping
 * tutorial animation, an Enable or Disable button chosen from the current state, and a footer line
 * naming what stays if the sheet is dismissed. The fill-screen dialog reads the widget's resize
 * mode and, on confirm, sends the opposite alignment value to the launcher. The swap-clock dialog
 * flips a boolean preference. Private DialogBuilder extensions at the end adapt the builder:
 * setContent routes the content layout through setNegativeButton, and footer reissues
 * setPositiveButton with the builder's current label, subtitle and listener, so footer has to
 * follow positiveButton.
 */
package dralalio.launcher.widget

import android.graphics.drawable.Drawable
import android.widget.ImageView
import common.DrawableCallback
import common.TutorialAnimation
import common.onLoaded
import android.view.View
import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.dialog.SimpleDialogSheet
import dralalio.launcher.R
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.dialog.SimpleSelectionItem.DialogBuilder

internal object WidgetDialogs {

    /**
     * Inflates the shared content layout and puts the animation loaded from tutorialResourceId
     * into its image view; if loading returns null, the image is cleared and nothing starts.
     */
    fun DialogBuilder.addTutorialContent(tutorialResourceId: Int)
    {
        setContent(R.layout.widget_dialog_content) { _, view ->
            val imageView = view.findViewById<ImageView>(R.id.widget_replace_clock_tutorial_image_view)
            val tutorialAnimation =
                TutorialAnimation
                    .load(view.context, tutorialResourceId)

            imageView.setImageDrawable(tutorialAnimation)

            if (tutorialAnimation != null) {
                // restart the animation each time it ends so it keeps looping
                tutorialAnimation.onLoaded(object : DrawableCallback() {
                    override fun onDrawableLoaded(drawable: Drawable) {
                        imageView.post { tutorialAnimation.start() }
                    }
                })

                // Starts the animation once the view's queue runs; the callback above starts it
                // again on each later load event.
                imageView.post { tutorialAnimation.start() }
            }
        }
    }

    fun showFillScreenDialog(ga: LauncherContext, widget: LauncherWidgetItem) {
        // Resize mode 1 (no margins, full width) counts as currently enabled. Anything else,
        // including 0, counts as disabled.
        val resizable = widget.getResizeMode() == 1
        ga.dialogManager.showSheet {
            title(R.string.app_options_widget_fill_screen)

            addTutorialContent(R.drawable.widget_fill_screen_tutorial)

            positiveButton(
                if (resizable)
                    R.string.button_disable
                else
                    R.string.button_enable) { state, _ ->

                val heightPx =
                    if (resizable)
                        // Enabled maps to 0 and disabled to 1, so confirming always flips the
                        // state: resize mode 1 sends 0, and mode 0 sends 1.
                        0
                    else
                        1

                state.launcher.widgets2.updateHomeWidgetAlignment(heightPx)
            }

            // Footer copies the label and listener set by positiveButton, so it must come after
            // it.
            footer(ga,
                if (resizable)
                    R.string.button_keep_enabled
                else
                    R.string.button_keep_disabled)
        }
    }

    fun showSwapClockDialog(ga: LauncherContext) {
        // If the key is absent it counts as false, so the first sheet offers Enable.
        val enabled = ga.preferences.getBoolean("dralalio.launcher.key.SWAP_CLOCK_WITH_WIDGET", false)

        ga.dialogManager.showSheet {
            title(R.string.widget_replace_clock)

            addTutorialContent(R.drawable.widget_replace_clock_tutorial)

            positiveButton(
                if (enabled)
                    R.string.button_disable
                else
                    R.string.button_enable
            ) { _, _ ->
                val e = ga.preferences.edit()
                // Writes the inverse of the value read when the sheet opened, not the value stored
                // at click time.
                e.putBoolean("dralalio.launcher.key.SWAP_CLOCK_WITH_WIDGET", !enabled)
                // apply stores the edit in memory at once and writes it to disk in the background.
                e.apply()
            }

            footer(ga,
                if (enabled)
                    R.string.button_keep_enabled
                else
                    R.string.button_keep_disabled)
        }
    }
}

/*
 * The widget dialogs' builder calls, on the sheet builder (SimpleSelectionItem.DialogBuilder).
 */

private fun DialogBuilder.title(titleRes: Int) = setTitleRes(titleRes)

/**
 * The sheet shows [layoutRes] as its content; [bind] sets it up once inflated.
 */
private fun DialogBuilder.setContent(layoutRes: Int, bind: (SimpleDialogSheet, View) -> Unit) =
    setNegativeButton(layoutRes) { view -> if (view != null) bind(this, view) }

/**
 * Passing the listener by name leaves the builder's other positive-button arguments at their
 * defaults.
 */
private fun DialogBuilder.positiveButton(labelRes: Int, onClick: (SimpleDialogSheet, View?) -> Unit) =
    setPositiveButton(labelRes, positiveListener = onClick)

/**
 * The line under the positive button (what stays if it isn't pressed).
 */
private fun DialogBuilder.footer(ga: LauncherContext, footerRes: Int) =
    setPositiveButton(label, subtitle, ga.context.getText(footerRes), positiveListener)

/**
 * The fill-screen button handler uses this to reach the launcher that owns the sheet.
 */
private val SimpleDialogSheet.launcher: LauncherRoot
    get() = manager
