package dralalio.launcher.savesystem

import android.content.Context

/**
 * Stand-in for the remote configuration: no remote values are fetched, so every key reads as
 * unset (null) and each caller keeps its in-app default. Listeners are kept but, with nothing
 * fetched, never called.
 */
class RemoteConfigManager(private val context: Context) {
    private val listeners = ArrayList<Task>()

    fun registerListener(listener: Task) {
        listeners.add(listener)
    }

    fun getValue(key: String): Any? = null

    fun getBoolean(key: String): Boolean? = null

    fun getString(key: String): String? = null

    fun getLong(key: String): Long? = null

    fun <T> getList(key: String): List<T>? = null
}
