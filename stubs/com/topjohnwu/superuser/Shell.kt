// Replacement for libsu's Shell (com.topjohnwu.superuser, not served here): only the members the launcher calls.
// Commands run through the system shell (`sh`), but root is never granted here: the shell is a plain, non-root
// shell, isRoot() answers false, and su jobs are not executed (their result is not a success, as in libsu when
// no root shell can be had).
package com.topjohnwu.superuser

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

abstract class Shell {

    /** True only for a root shell; never the case here. */
    abstract fun isRoot(): Boolean

    internal abstract fun run(commands: Array<out String>): Result

    fun interface GetShellCallback {
        fun onShell(shell: Shell)
    }

    fun interface ResultCallback {
        fun onResult(out: Result)
    }

    class Result internal constructor(private val code: Int) {
        val isSuccess: Boolean get() = code == 0
    }

    /** A pending set of commands; submit runs them off the main thread and reports on the main thread. */
    class Job internal constructor(
        private val commands: Array<out String>,
        private val needsRoot: Boolean,
    ) {
        fun submit(callback: ResultCallback?) {
            EXECUTOR.execute {
                val shell: Shell = SYSTEM_SHELL
                val result = if (needsRoot && !shell.isRoot()) Result(JOB_NOT_EXECUTED) else shell.run(commands)
                if (callback != null) {
                    Handler(Looper.getMainLooper()).post { callback.onResult(result) }
                }
            }
        }
    }

    object Config {
        @Volatile
        internal var flags = 0

        @Volatile
        internal var verbose = false

        @JvmStatic
        fun setFlags(flags: Int) {
            this.flags = flags
        }

        @JvmStatic
        fun verboseLogging(verbose: Boolean) {
            this.verbose = verbose
        }
    }

    /** The system shell, without root. */
    private class SystemShell : Shell() {
        override fun isRoot() = false

        override fun run(commands: Array<out String>): Result {
            return try {
                // FLAG_REDIRECT_STDERR (8) puts stderr into stdout.
                val process = ProcessBuilder("sh", "-c", commands.joinToString("\n"))
                    .redirectErrorStream(Config.flags and 8 != 0)
                    .start()
                process.outputStream.close()
                process.inputStream.bufferedReader().readLines()
                Result(process.waitFor())
            } catch (e: Exception) {
                if (Config.verbose) {
                    android.util.Log.w("Shell", e)
                }
                Result(JOB_NOT_EXECUTED)
            }
        }
    }

    companion object {
        private const val JOB_NOT_EXECUTED = -1

        private val EXECUTOR = Executors.newSingleThreadExecutor { r -> Thread(r, "shell").apply { isDaemon = true } }

        private val SYSTEM_SHELL: Shell = SystemShell()

        /** A job for the root shell: with no root here it never runs and its result is not a success. */
        @JvmStatic
        fun su(vararg commands: String): Job = Job(commands, true)
    }
}
