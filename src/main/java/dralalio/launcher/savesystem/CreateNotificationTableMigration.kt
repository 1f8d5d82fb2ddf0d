/*
 * Creates the Notification table as the 47 to 48 step, and DropNotificationTableMigration removes
 * it again on the way back to 47. invoke only forwards to migrate.
 */
package dralalio.launcher.savesystem

import androidx.sqlite.db.SupportSQLiteDatabase

object CreateNotificationTableMigration : Function1<SupportSQLiteDatabase, Unit> {
    override fun invoke(database: SupportSQLiteDatabase) {
        migrate(database)
    }

    fun migrate(database: SupportSQLiteDatabase) {
        // The key is (key, post_time), so a notification key posted at two different times gives
        // two rows; the channel, sentiment, category and shortcut columns are the only ones
        // allowed to be null.
        database.execSQL(
            """
                        CREATE TABLE IF NOT EXISTS Notification (
                            'key' TEXT NOT NULL,
                            'package' TEXT NOT NULL,
                            'user' INTEGER NOT NULL,
                            'post_time' INTEGER NOT NULL,
                            'reference_time' INTEGER NOT NULL,
                            'removed_time' INTEGER NOT NULL,
                            'time_zone_offset' INTEGER NOT NULL,
                            'channel_id' TEXT,
                            'parent_channel_id' TEXT,
                            'channel_name' TEXT,
                            'importance' INTEGER NOT NULL,
                            'sentiment' INTEGER,
                            'removed_reason' INTEGER NOT NULL,
                            'category' TEXT,
                            'shortcut_id' TEXT,
                            'flags' INTEGER NOT NULL,
                            PRIMARY KEY ('key', 'post_time')
                        )
                        """,
        )
    }
}
