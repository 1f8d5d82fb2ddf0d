package dralalio.launcher.shortcut

import androidx.appcompat.widget.AppCompatImageView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Coroutine for add item screen that loads the shortcut icon in the background and sets it on the image view.
 */
class AddItemIconCoroutine(
    private val shortcut: () -> Any?,
    private val imageView: AppCompatImageView,
) {

    /**
     * Only the shortcut lookup, the cast and the drawable load run on the IO dispatcher; anything
     * that is not a PlatformShortcut throws there.
     */
    suspend operator fun invoke() {
        val icon = withContext(Dispatchers.IO) {
            (shortcut() as PlatformShortcut).getDrawable(0)
        }
        // This runs back on the caller's context, so the view is touched outside the IO pool.
        imageView.setImageDrawable(icon)
    }
}
