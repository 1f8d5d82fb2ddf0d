/*
 * Gives subclasses a main-thread coroutine scope whose running jobs are cancelled at every onStop.
 */
package dralalio.launcher.ui

import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancelChildren

abstract class ScopedActivity : AppCompatActivity(), CoroutineScope {
    private val scope = MainScope()

    override val coroutineContext get() = scope.coroutineContext

    override fun onStop() {
        // Only child jobs are cancelled, so the scope can still launch after a restart.
        coroutineContext.cancelChildren()
        super.onStop()
    }
}
