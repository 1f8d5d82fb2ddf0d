package dralalio.launcher.savesystem

import app.purchase.OneArgFunction
import app.purchase.SqlDatabase

object DropNotificationTableMigration : OneArgFunction<SqlDatabase, Unit> {
    override fun invoke(database: SqlDatabase) {
        migrate(database)
    }

    fun migrate(database: SqlDatabase) {
        // Undoes step 47→48; fails if the table is already missing.
        database.execSql("DROP TABLE Notification")
    }
}
