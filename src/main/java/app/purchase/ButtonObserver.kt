/*
 * Observes button state and hands the controller a callback that shows the state's action icon on
 * the button, then tints the button with the current wallpaper palette.
 */
package app.purchase

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import com.google.android.material.floatingactionbutton.FloatingActionButton

class ButtonObserver(
    private val controller: ActionButtonController,
    private val button: FloatingActionButton,
    private val owner: AppCompatActivity
) : Observer<ButtonState?>
{

    override fun onChanged(state: ButtonState?) {
        controller.bindButton(button, owner, ButtonImageUpdate(state?.getActionItem()))
    }


    private inner class ButtonImageUpdate(private val action: ActionItem?) : Function0<Unit> {

        override fun invoke() = updateButton()

        fun updateButton() {
            // A null state or action leaves a null drawable, which clears the icon; the palette
            // step is skipped until the wallpaper value is set.
            val drawable = action?.getDrawable()
            button.setImageDrawable(drawable)

            (controller.viewModel.wallpaper.value as WallpaperPalette?)?.let {
                controller.applyPalette(button, it)
            }
        }
    }

}
