package dralalio.launcher.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Environment
import android.view.ViewGroup
import app.purchase.ErrorLogger
import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.ui.HomeActivity
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The "screenshot" debug command: constructing it draws [view] (the home content frame) into a
 * bitmap on the main thread and writes it as a PNG into the app's pictures folder
 * (screenshot_<time>.png), off the main thread.
 */
class ScreenshotSaver(launcher: LauncherRoot, activity: HomeActivity, view: ViewGroup) {
    init {
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: activity.filesDir
        val file = File(dir, "screenshot_${System.currentTimeMillis()}.png")
        launcher.launch {
            withContext(Dispatchers.IO) {
                try {
                    FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                } catch (e: Exception) {
                    ErrorLogger.logException(e)
                }
            }
            bitmap.recycle()
        }
    }
}
