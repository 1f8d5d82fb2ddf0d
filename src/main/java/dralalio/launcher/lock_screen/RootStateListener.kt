/*
 * Bridges the shell callback to a coroutine by resuming the continuation with whether the shell
 * has root; a second onShell call would throw, since a continuation resumes once.
 */
package dralalio.launcher.lock_screen

import com.topjohnwu.superuser.Shell
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class RootStateListener(
    private val continuation: Continuation<Boolean>,
) : Shell.GetShellCallback {

    override fun onShell(
        shell: Shell,
    ) {
        val hasRoot = shell.isRoot()

        continuation.resume(hasRoot)
    }
}
