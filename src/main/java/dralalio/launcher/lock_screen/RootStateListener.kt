package dralalio.launcher.lock_screen

import com.topjohnwu.superuser.GGMXRmbppJbqdK6
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * Receives a shell callback and hands its boolean result back to a suspended caller through the
 * continuation.
 */
internal class RootStateListener(
    private val continuation: Continuation<Boolean>,
) : GGMXRmbppJbqdK6.JZe5UHjKLwlubLUpYTuEzLn {

    override fun p0rFWOjWEkL(
        shell: GGMXRmbppJbqdK6.uM7zr7Clhhj0vgZ2fbD52EeISW14,
    ) {
        val hasRoot = shell.FGgyjYGLenoiycNPPuLjVDQv()

        // A continuation may be resumed only once; a second callback would throw
        // IllegalStateException.
        continuation.resume(hasRoot)
    }
}
