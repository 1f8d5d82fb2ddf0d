/*
 * Holds a bitmap's PNG bytes and its ColorHelper.getDominantColor value; hash is 0 when bytes is
 * null.
 */
package dralalio.launcher.icon

import android.graphics.Bitmap
import app.purchase.ColorHelper

class EncodedBitmap(bitmap: Bitmap) {
    val bytes = IconPackPrefs.bitmapToPng(bitmap)
    val hash = bytes?.let { ColorHelper.getDominantColor(bitmap) } ?: 0
}
