package app.purchase

import android.graphics.ColorFilter
import app.purchase.A5RUHi1irSZiK5QCQEZdqyOkBA
import app.purchase.jQiAmKrF49oafqkmXsKvH
import com.airbnb.lottie.SimpleColorFilter

internal class ColorFilterWrapper<T> internal constructor(private val colorFilter: SimpleColorFilter) :
    jQiAmKrF49oafqkmXsKvH<ColorFilter?> {

    /**
     * Ignores frameInfo, even when null, and returns the same filter for every frame.
     */
    override fun p0rFWOjWEkL(frameInfo: A5RUHi1irSZiK5QCQEZdqyOkBA<ColorFilter?>?): ColorFilter? =
        colorFilter
}
