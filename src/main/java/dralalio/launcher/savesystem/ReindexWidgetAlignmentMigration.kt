/*
 * Shifts each widget alignment code 1 or 2 down by one as the 45 to 46 step.
 */
package dralalio.launcher.savesystem

import androidx.sqlite.db.SupportSQLiteDatabase

object ReindexWidgetAlignmentMigration : Function1<SupportSQLiteDatabase, Unit> {
    override fun invoke(database: SupportSQLiteDatabase) {
        migrate(database)
    }

    fun migrate(database: SupportSQLiteDatabase) {
        // 1 goes to 0 first; in the other order, a 2 would become 1 and then 0.
        database.execSQL("UPDATE Widget SET alignment = 0 WHERE alignment = 1")
        database.execSQL("UPDATE Widget SET alignment = 1 WHERE alignment = 2")
    }
}
