/*
 * Removes the Notification table as the 48 to 47 downgrade, undoing what
 * CreateNotificationTableMigration adds on upgrade.
 */
package dralalio.launcher.savesystem

import androidx.sqlite.db.SupportSQLiteDatabase

object DropNotificationTableMigration : Function1<SupportSQLiteDatabase, Unit> {
    override fun invoke(database: SupportSQLiteDatabase) {
        migrate(database)
    }

    fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL("DROP TABLE Notification")
    }
}
