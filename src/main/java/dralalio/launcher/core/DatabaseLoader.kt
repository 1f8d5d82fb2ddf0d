/*
 * Builds the launcher's item store by creating a database via DatabaseProvider and wrapping it in
 * SheetItems.
 */
package dralalio.launcher.core

import android.content.Context
import dralalio.launcher.savesystem.DatabaseProvider

internal class DatabaseLoader(private val context: Context) {
    suspend fun invoke(): SheetItems {
        val database = DatabaseProvider.createDatabase(context)
        return SheetItems(database)
    }
}
