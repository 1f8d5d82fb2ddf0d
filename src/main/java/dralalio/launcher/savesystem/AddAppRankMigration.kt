/*
 * Adds a rank column to AppEntity as the 41 to 42 upgrade step.
 */
package dralalio.launcher.savesystem

import androidx.sqlite.db.SupportSQLiteDatabase

object AddAppRankMigration : Function1<SupportSQLiteDatabase, Unit> {
    override fun invoke(database: SupportSQLiteDatabase) {
        migrate(database)
    }

    fun migrate(database: SupportSQLiteDatabase) {
        // NOT NULL needs the default here, so every existing row gets rank 0.
        database.execSQL("ALTER TABLE AppEntity ADD COLUMN rank INTEGER NOT NULL DEFAULT 0")
    }
}
