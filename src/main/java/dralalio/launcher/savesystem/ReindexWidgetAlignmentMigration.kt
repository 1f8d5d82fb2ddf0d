package dralalio.launcher.savesystem

import app.purchase.OneArgFunction
import app.purchase.SqlDatabase

object ReindexWidgetAlignmentMigration : OneArgFunction<SqlDatabase, Unit> {
    override fun invoke(database: SqlDatabase) {
        migrate(database)
    }

    fun migrate(database: SqlDatabase) {
        // Order matters: run the other way round, a 2 would become 1 and then 0.
        database.execSql("UPDATE Widget SET alignment = 0 WHERE alignment = 1")
        database.execSql("UPDATE Widget SET alignment = 1 WHERE alignment = 2")
    }
}
