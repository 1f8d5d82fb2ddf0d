/*
 * Plays the new-font Lottie animation inside a dialog sheet. Invoking it starts a coroutine on the
 * sheet that waits 600 ms. It then tints the animation view with a theme colour, and only after
 * that loads and starts the animation.
 */
package app.purchase

import android.view.View
import dralalio.launcher.R
import dralalio.launcher.dialog.SimpleDialogSheet
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieProperty
import com.airbnb.lottie.SimpleColorFilter
import com.airbnb.lottie.model.KeyPath
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object FontAnimationLauncher : (SimpleDialogSheet, View?) -> Unit {

    override fun invoke(sheet: SimpleDialogSheet, view: View?) {
        sheet.launch {
            delay(600L)

            // If the view is null, this throws inside the coroutine after the delay, not when the
            // action is invoked.
            val animView = view!!.findViewById<LottieAnimationView>(R.id.animation_view)
            val fontColorFilter = SimpleColorFilter(
                ThemeUtils.resolveColor(sheet.ui, R.attr.onBackgroundColor)
            )
            // Tint every layer of the animation with the theme's background-foreground colour.
            animView.addValueCallback(
                KeyPath("**"), LottieProperty.COLOR_FILTER,
                ColorFilterWrapper<Int>(fontColorFilter)
            )
            animView.setAnimation(R.raw.new_font_animation)
            animView.playAnimation()
        }
    }
}
