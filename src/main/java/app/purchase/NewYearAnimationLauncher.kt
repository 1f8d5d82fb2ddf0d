/*
 * Starts a coroutine on the sheet that waits 600 ms. It then finds the animation view inside the
 * given view and plays the new-year animation without any colour filter.
 */
package app.purchase

import android.view.View
import dralalio.launcher.R
import dralalio.launcher.dialog.SimpleDialogSheet
import com.airbnb.lottie.LottieAnimationView
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object NewYearAnimationLauncher : (SimpleDialogSheet, View) -> Unit {

    override fun invoke(sheet: SimpleDialogSheet, view: View) {
        sheet.launch {
            delay(600L)

            val animView = view.findViewById<LottieAnimationView>(R.id.animation_view)
            animView.setAnimation(R.raw.new_year_animation)
            animView.playAnimation()
        }
    }
}
