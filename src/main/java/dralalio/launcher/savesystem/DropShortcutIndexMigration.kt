/*
 * Drops the shortcut_id index of NShortcutEntity as the first registered step, 40 to 41; invoke
 * only forwards to migrate.
 */
package dralalio.launcher.savesystem

import androidx.sqlite.db.SupportSQLiteDatabase

object DropShortcutIndexMigration : Function1<SupportSQLiteDatabase, Unit> {
    override fun invoke(database: SupportSQLiteDatabase) {
        migrate(database)
    }

    fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL("DROP INDEX index_NShortcutEntity_shortcut_id")
    }
}
