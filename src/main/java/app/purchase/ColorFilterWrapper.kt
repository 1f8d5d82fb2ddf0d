/*
 * Gives Lottie one fixed colour filter for every frame: getValue ignores the frame info and
 * returns the filter passed in at construction.
 */
package app.purchase

import android.graphics.ColorFilter
import com.airbnb.lottie.SimpleColorFilter
import com.airbnb.lottie.value.LottieFrameInfo
import com.airbnb.lottie.value.SimpleLottieValueCallback

internal class ColorFilterWrapper<T> internal constructor(private val colorFilter: SimpleColorFilter) :
    SimpleLottieValueCallback<ColorFilter?> {

    override fun getValue(frameInfo: LottieFrameInfo<ColorFilter?>?): ColorFilter? =
        colorFilter
}
