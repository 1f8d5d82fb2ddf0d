/*
 * Loads an image from a content URI as a rounded drawable, shrunk so its longer side ends up near
 * MAX_IMAGE_SIZE. A first pass reads only the image bounds, and a second stream decodes the pixels
 * with a power-of-two inSampleSize computed from those bounds. Either step returns null when the
 * stream cannot be opened, and loadScaledDrawable also returns null when the bounds are unknown.
 */
package dralalio.launcher.notification

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.net.Uri
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import dralalio.launcher.R
import app.purchase.ThemeUtils
import java.io.IOException

object CallbackOwner {
    private const val MAX_IMAGE_SIZE = 480

    // Largest power of two not above the scale, at least 1
    private fun calculateSampleSize(dec: Double): Int {
        // Example: a scale of 3.5 floors to 3, and highestOneBit(3) is 2; a scale below 1 floors
        // to 0, and max lifts the result to 1.
        return Math.max(1, Integer.highestOneBit(Math.floor(dec).toInt()))
    }

    @Throws(IOException::class)
    private fun decodeBounds(uri: Uri, context: Context): BitmapFactory.Options? {
        val stream = context.contentResolver.openInputStream(uri)
        return if (stream != null) {
            val options = BitmapFactory.Options()
            // With inJustDecodeBounds set, decodeStream only fills outWidth and outHeight and
            // allocates no pixels, so a fresh stream is opened later for the real decode.
            options.inJustDecodeBounds = true
            BitmapFactory.decodeStream(stream, null, options)
            stream.close()
            options
        } else {
            null
        }
    }

    @Throws(IOException::class)
    fun loadScaledDrawable(orig: Uri, context: Context): Drawable? {
        val drawable: Drawable?
        val bounds = decodeBounds(orig, context) ?: return null
        // A size of -1 means the decoder could not read an image header from the stream.
        if (bounds.outWidth == -1 || bounds.outHeight == -1) return null
        var maxDim = Math.max(bounds.outWidth, bounds.outHeight)
        var sampleSize = 1.0
        // Example: a 2000x1000 image gives 2000/480 ≈ 4.17, which becomes a sample size of 4, so
        // the bitmap decodes at 500x250.
        if (maxDim > MAX_IMAGE_SIZE) sampleSize = maxDim.toDouble() / MAX_IMAGE_SIZE.toDouble()
        val options = BitmapFactory.Options()
        options.inSampleSize = calculateSampleSize(sampleSize)
        var stream = context.contentResolver.openInputStream(orig)
        if (stream != null) {
            val bitmap = BitmapFactory.decodeStream(stream, null, options)
            stream.close()
            val round = RoundedBitmapDrawableFactory.create(context.resources, bitmap)
            round.cornerRadius = ThemeUtils.getCornerRadius(context, R.dimen.corner_radius_small)
            drawable = round;
        } else drawable = null
        return drawable
    }
}
