package dralalio.launcher.text

import android.content.Intent
import dralalio.launcher.ui.BaseActivity
import java.lang.ref.WeakReference

/**
 * Any MIME type is accepted; CATEGORY_OPENABLE limits results to files that can be opened as
 * streams.
 */
object OpenFileIntentLauncher : Function1<WeakReference<BaseActivity>, Unit> {
    /**
     * If the activity is already gone, get() returns null and nothing starts.
     */
    override fun invoke(baseActivityWeakReference: WeakReference<BaseActivity>) {
        // 5404 is the request code under which the picked font file comes back
        baseActivityWeakReference.get()?.startActivityForResult(
            Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"),
            5404
        )
    }
}
