package dralalio.launcher.savesystem

import app.purchase.OneArgFunction
import app.purchase.SqlDatabase

object DropShortcutIndexMigration : OneArgFunction<SqlDatabase, Unit> {
    override fun invoke(database: SqlDatabase) {
        migrate(database)
    }

    fun migrate(database: SqlDatabase) {
        // Without IF EXISTS, this fails if the index is already gone.
        database.execSql("DROP INDEX index_NShortcutEntity_shortcut_id")
    }
}
