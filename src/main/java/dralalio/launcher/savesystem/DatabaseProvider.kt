/*
 * Builds the Room database file named DataBase and registers a chain of VersionMigration steps,
 * each wrapping a function object that runs that step's SQL. Room links the registered steps to
 * move a stored database from its version to the current one.
 */
package dralalio.launcher.savesystem

import android.content.Context
import androidx.room.Room
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

object DatabaseProvider {
    fun createDatabase(context: Context): Database {
        val instance = Room.databaseBuilder(
            context,
            Database::class.java,
            "DataBase",
        )
        // Each upgrade step raises the version by exactly one, so a version 40 database reaches 48
        // by running all eight upgrade steps in order; no path is registered from versions below
        // 40.
        instance.addMigrations(
            VersionMigration(40, 41, DropShortcutIndexMigration),
            VersionMigration(41, 42, AddAppRankMigration),
            VersionMigration(42, 43, AddUserColumnMigration(context)),
            VersionMigration(43, 44, RebuildTablesMigration),
            VersionMigration(44, 45, CreateTablesMigration),
            VersionMigration(45, 46, ReindexWidgetAlignmentMigration),
            VersionMigration(46, 47, CreateIconAndProfileTablesMigration),
            VersionMigration(47, 48, CreateNotificationTableMigration),
            // Downgrading from 48 back to 47 removes the notification table again.
            VersionMigration(48, 47, DropNotificationTableMigration),
        )
        return instance.build()
    }

    /**
     * Adapts a function object to Migration, so each step's SQL can live in its own object.
     */
    class VersionMigration(
        startVersion: Int,
        endVersion: Int,
        private val action: Function1<in SupportSQLiteDatabase, Unit>,
    ) : Migration(startVersion, endVersion) {

        override fun migrate(database: SupportSQLiteDatabase) {
            action.invoke(database)
        }
    }
}
