/*
 * Creates the CustomIcon and ContextualProfile tables with their indexes as the 46 to 47 step, and
 * invoke only forwards to migrate. Each table is created before the indexes built on it. Every
 * statement uses IF NOT EXISTS, so running the step where these objects already exist leaves them
 * unchanged.
 */
package dralalio.launcher.savesystem

import androidx.sqlite.db.SupportSQLiteDatabase

object CreateIconAndProfileTablesMigration : Function1<SupportSQLiteDatabase, Unit> {
    override fun invoke(database: SupportSQLiteDatabase) {
        migrate(database)
    }

    fun migrate(database: SupportSQLiteDatabase) {
        // With a four-column key, one item can hold several suggestions for each launcher icon
        // pack, told apart by suggestion_index; icon_resource_name and icon are the only columns
        // allowed to be null.
        database.execSQL(
            """
                        CREATE TABLE IF NOT EXISTS CustomIcon (
                            'item_id' INTEGER NOT NULL,
                            'item_type' INTEGER NOT NULL,
                            'flags' INTEGER NOT NULL,
                            'icon_icon_pack_package_name' TEXT NOT NULL,
                            'icon_resource_name' TEXT,
                            'icon' BLOB,
                            'icon_color' INTEGER NOT NULL,
                            'launcher_icon_pack_package_name' TEXT NOT NULL,
                            'suggestion_index' INTEGER NOT NULL,
                            'version' INTEGER NOT NULL,
                            PRIMARY KEY ('item_id', 'item_type', 'launcher_icon_pack_package_name', 'suggestion_index')
                        )
                        """,
        )
        database.execSQL("CREATE INDEX IF NOT EXISTS index_CustomIcon_item_id_item_type ON CustomIcon ('item_id', 'item_type')")
        database.execSQL("CREATE INDEX IF NOT EXISTS index_CustomIcon_launcher_icon_pack_package_name ON CustomIcon ('launcher_icon_pack_package_name')")
        // feed_type is the autoincrement key, and the unique index created after this table keeps
        // uuid distinct, so inserting a second row with the same uuid fails.
        database.execSQL(
            """
                        CREATE TABLE IF NOT EXISTS ContextualProfile (
                            'feed_type' INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, 
                            'uuid' TEXT NOT NULL,
                            'flags' INTEGER NOT NULL,
                            'creation_time' INTEGER NOT NULL,
                            'last_trigger_time' INTEGER NOT NULL
                        )
                        """,
        )
        database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_ContextualProfile_uuid ON ContextualProfile (uuid)")
    }
}
