/*
 * Returns the context's default SharedPreferences, reading the boot-state key once before handing
 * them back.
 */
package dralalio.launcher.core

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

internal class SharedPrefsLoader(private val context: Context) {
    /**
     * Not an operator function, so callers must write loader.invoke() rather than loader().
     */
    suspend fun invoke(): SharedPreferences {
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context)

        // the value is read here but not used
        sharedPrefs.getInt("dralalio.launcher.key.BOOT_STATE", 0)

        return sharedPrefs
    }
}
