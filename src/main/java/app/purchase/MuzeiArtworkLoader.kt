/*
 * Reads the current Muzei artwork from its content provider and decodes it into a bitmap,
 * returning null if the stream cannot be decoded.
 */
package app.purchase

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper

object MuzeiArtworkLoader {
    private val artworkUri = Uri.parse("content://com.google.android.apps.muzei/artwork")

    @JvmStatic
    fun getCurrentArtworkBitmap(context: Context): Bitmap? {
        // Blocking provider I/O is refused on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw IllegalStateException("getCurrentArtworkBitmap cannot be called on the main thread")
        }
        return context.contentResolver.openInputStream(artworkUri).use { inputStream ->
            BitmapFactory.decodeStream(inputStream)
        }
    }
}
