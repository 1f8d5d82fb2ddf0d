package dralalio.launcher.savesystem

import app.purchase.OneArgFunction
import app.purchase.SqlDatabase

object AddAppRankMigration : OneArgFunction<SqlDatabase, Unit> {
    override fun invoke(database: SqlDatabase) {
        migrate(database)
    }

    fun migrate(database: SqlDatabase) {
        // Existing rows get rank 0; SQLite refuses a NOT NULL column without a default.
        database.execSql("ALTER TABLE AppEntity ADD COLUMN rank INTEGER NOT NULL DEFAULT 0")
    }
}
