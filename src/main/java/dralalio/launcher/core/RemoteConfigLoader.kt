/*
 * Supplies a new RemoteConfigManager for the held context on every invocation.
 */
package dralalio.launcher.core

import android.content.Context
import dralalio.launcher.savesystem.RemoteConfigManager

internal class RemoteConfigLoader(private val context: Context) {

    suspend operator fun invoke(): RemoteConfigManager = RemoteConfigManager(context)
}
