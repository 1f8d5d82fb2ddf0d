package iteminfo

import android.graphics.drawable.Drawable
import kotlinx.coroutines.Job

/**
 * A view that receives an item's icon (AppInfo.setImageAsync): at once when it is loaded, or
 * after the load job it is handed, which it may cancel.
 */
interface ImageTarget {
    fun setImage(drawable: Drawable?)

    fun addJob(job: Job)

    fun onImageLoaded(drawable: Drawable?)
}
