/*
 * Two schema migrations, each a function object that takes a SupportSQLiteDatabase and runs raw
 * SQL on it in the order written. CreateTablesMigration creates the Post, VoteOption and Purchase
 * tables when they are absent. It then rebuilds the Shortcut table through a ShortcutNew copy that
 * gains original_label, original_icon and original_icon_color columns. AddUserColumnMigration adds
 * a user column to four entity tables, filling existing rows with the running user's serial
 * number. It then swaps the AppEntity unique index for one that also covers that column. Later
 * statements depend on earlier ones, so the order must be kept.
 */
package dralalio.launcher.savesystem

import android.content.Context
import android.os.Process
import android.os.UserManager
import androidx.sqlite.db.SupportSQLiteDatabase

internal object CreateTablesMigration : (SupportSQLiteDatabase) -> Unit {
    override fun invoke(database: SupportSQLiteDatabase) {
        createTables(database)
    }

    private fun createTables(db: SupportSQLiteDatabase) {
        // Column names are plain local strings quoted into the SQL; later tables reuse FIELD_ID,
        // FIELD_TYPE and FIELD_FLAGS from this group.
        val FIELD_ID = "id"
        val FIELD_TITLE = "title"
        val FIELD_TIMESTAMP = "timestamp"
        val FIELD_TYPE = "type"
        val FIELD_CONTENT = "content"
        val FIELD_IMG_URL = "img_url"
        val FIELD_FLAGS = "flags"

        db.execSQL(
            "CREATE TABLE IF NOT EXISTS Post ("
                    + "'$FIELD_ID' INTEGER NOT NULL, "
                    + "'$FIELD_TITLE' TEXT NOT NULL, "
                    + "'$FIELD_TYPE' TEXT NOT NULL, "
                    + "'$FIELD_TIMESTAMP' INTEGER NOT NULL, "
                    + "'$FIELD_IMG_URL' TEXT, "
                    + "'$FIELD_CONTENT' TEXT, "
                    + "'$FIELD_FLAGS' INTEGER NOT NULL, "
                    + "PRIMARY KEY('$FIELD_ID')"
                    + ")"
        )


        val FIELD_POST_ID = "post"
        val FIELD_DATA = "data"

        // Options point at their Post, so deleting a Post or changing its id cascades to its
        // options when SQLite foreign-key enforcement is on.
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS VoteOption ("
                    + "'$FIELD_ID' INTEGER NOT NULL, "
                    + "'$FIELD_POST_ID' INTEGER NOT NULL, "
                    + "'$FIELD_DATA' TEXT NOT NULL, "
                    + "PRIMARY KEY('id'), "
                    + "FOREIGN KEY('$FIELD_POST_ID') REFERENCES 'Post'('$FIELD_ID') ON UPDATE CASCADE ON DELETE CASCADE"
                    + ")"
        )

        // Indexing the post column lets lookups and cascades by post id avoid scanning the whole
        // VoteOption table.
        db.execSQL(
            "CREATE INDEX index_VoteOption_$FIELD_POST_ID "
                    + "ON VoteOption ('$FIELD_POST_ID')"
        )

        val FIELD_PURCHASE_TOKEN = "purchase_token"
        val FIELD_SKU = "sku"
        val FIELD_PURCHASE_TIME = "purchase_time"
        val FIELD_ORDER_ID = "order_id"
        val FIELD_JWT = "jwt"

        // Rows are keyed by purchase_token, so a second insert with the same token fails on the
        // primary key.
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS Purchase ("
                    + "'$FIELD_PURCHASE_TOKEN' TEXT NOT NULL,"// PRIMARY KEY
                    + "'$FIELD_SKU' TEXT NOT NULL, "
                    + "'$FIELD_PURCHASE_TIME' INTEGER NOT NULL, "
                    + "'$FIELD_ORDER_ID' TEXT NOT NULL, "
                    + "'$FIELD_JWT' TEXT, "
                    + "'$FIELD_FLAGS' INTEGER NOT NULL, "
                    + "PRIMARY KEY('$FIELD_PURCHASE_TOKEN')"
                    + ")"
        )

        val TABLE_NAME = "Shortcut"

        val FIELD_PACKAGE_NAME = "package_name"
        val FIELD_CLASS_NAME = "class_name"
        val FIELD_USER = "user"
        val FIELD_SHORTCUT_ID = "shortcut_id"
        val FIELD_INTENTS = "launch_intents"
        val FIELD_CATEGORIES = "categories"
        val FIELD_LABEL = "label"
        val FIELD_ICON_COLOR = "icon_color"
        val FIELD_ICON = "icon"
        val FIELD_TIME_STAMP = "time_stamp"
        val FIELD_FALLBACK_APP_ID = "fallback_app_id"
        val FIELD_APP_ID = "app_id"
        val FIELD_USAGE = "usage"
        val FIELD_RES = "icon_res"
        val FIELD_LONG_LABEL = "long_label"
        val FIELD_NORMALIZED_LABEL = "normalized_label"
        val FIELD_RANK = "rank"

        // The new table is built beside the existing Shortcut table so rows can be copied across;
        // original_icon_color is NOT NULL here, which is why the copy supplies 0 for it.
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS ${TABLE_NAME}New (" +
                    "`$FIELD_ID` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                    "`$FIELD_PACKAGE_NAME` TEXT NOT NULL, " +
                    "`$FIELD_CLASS_NAME` TEXT, " +
                    "`$FIELD_USER` INTEGER NOT NULL, " +
                    "`$FIELD_SHORTCUT_ID` TEXT NOT NULL, " +
                    "`$FIELD_INTENTS` TEXT NOT NULL, " +
                    "`$FIELD_CATEGORIES` TEXT NOT NULL, " +
                    "`$FIELD_LABEL` TEXT NOT NULL, " +
                            "`original_label` TEXT, " +
                    "`$FIELD_NORMALIZED_LABEL` TEXT NOT NULL, " +
                    "`$FIELD_FLAGS` INTEGER NOT NULL, " +
                    "`$FIELD_ICON` BLOB, " +
                    "`$FIELD_ICON_COLOR` INTEGER NOT NULL, " +
                            "`original_icon` BLOB, " +
                            "`original_icon_color` INTEGER NOT NULL, " +
                    "`$FIELD_TIME_STAMP` INTEGER NOT NULL, " +
                    "`$FIELD_TYPE` INTEGER NOT NULL, " +
                    "`$FIELD_FALLBACK_APP_ID` INTEGER NOT NULL, " +
                    "`$FIELD_APP_ID` INTEGER NOT NULL, " +
                    "`$FIELD_USAGE` INTEGER NOT NULL, " +
                    "`$FIELD_RES` TEXT, " +
                    "`$FIELD_LONG_LABEL` TEXT, " +
                    "`$FIELD_RANK` INTEGER NOT NULL" +
                    ")"
        )

        // Target list for the copy: position k receives expression k of the select list below, so
        // both must keep the same 23 entries in the same order.
        val ALL_COLUMNS =
                "$FIELD_ID, $FIELD_PACKAGE_NAME, $FIELD_CLASS_NAME, $FIELD_USER, $FIELD_SHORTCUT_ID," +
                        " $FIELD_INTENTS, $FIELD_CATEGORIES, $FIELD_LABEL, original_label, $FIELD_NORMALIZED_LABEL," +
                        " $FIELD_FLAGS, $FIELD_ICON, $FIELD_ICON_COLOR, original_icon, original_icon_color, $FIELD_TIME_STAMP," +
                        " $FIELD_TYPE, $FIELD_FALLBACK_APP_ID, $FIELD_APP_ID, $FIELD_USAGE, $FIELD_RES," +
                        " $FIELD_LONG_LABEL, $FIELD_RANK"

        // the original label and icon start out empty, the original icon color at 0
        val ALL_BUT_TYPE =
                "$FIELD_ID, $FIELD_PACKAGE_NAME, $FIELD_CLASS_NAME, $FIELD_USER, $FIELD_SHORTCUT_ID," +
                        " $FIELD_INTENTS, $FIELD_CATEGORIES, $FIELD_LABEL, NULL,           $FIELD_NORMALIZED_LABEL," +
                        " $FIELD_FLAGS, $FIELD_ICON, $FIELD_ICON_COLOR, NULL,          0,                   $FIELD_TIME_STAMP," +
                        " $FIELD_TYPE, $FIELD_FALLBACK_APP_ID, $FIELD_APP_ID, $FIELD_USAGE, $FIELD_RES," +
                        " $FIELD_LONG_LABEL, $FIELD_RANK"

        // The old Shortcut table must have every column named in the select list, or execSQL
        // throws and the drop and rename below never run.
        db.execSQL(
            // new table
            "INSERT INTO ${TABLE_NAME}New ($ALL_COLUMNS) SELECT $ALL_BUT_TYPE FROM ${TABLE_NAME}"
        )
        // Dropping only after the copy, then renaming, leaves the name Shortcut on the new schema
        // with all rows kept; dropping first would lose them.
        db.execSQL("DROP TABLE $TABLE_NAME")
        db.execSQL("ALTER TABLE ${TABLE_NAME}New RENAME TO $TABLE_NAME")
    }
}

/**
 * Needs the Context only to reach UserManager for the default user serial.
 */
internal class AddUserColumnMigration(private val context: Context): (SupportSQLiteDatabase) -> Unit{
    override fun invoke(database: SupportSQLiteDatabase) {
        addUserColumns(database)
    }

    private fun addUserColumns(db: SupportSQLiteDatabase) {
        val userManager: UserManager = context.getSystemService(Context.USER_SERVICE) as UserManager
        // existing rows default to the serial number of the current user
        val serial: Long = userManager.getSerialNumberForUser(Process.myUserHandle())

        // SQLite refuses to add a NOT NULL column without a non-null default, so the serial
        // doubles as that default for rows already present.
        db.execSQL("ALTER TABLE ShortcutEntity ADD COLUMN user INTEGER NOT NULL DEFAULT $serial")
        db.execSQL("ALTER TABLE WidgetEntity ADD COLUMN user INTEGER NOT NULL DEFAULT $serial")

        db.execSQL("ALTER TABLE AppEntity ADD COLUMN user INTEGER NOT NULL DEFAULT $serial")
        db.execSQL("ALTER TABLE NSCEntity ADD COLUMN user INTEGER NOT NULL DEFAULT $serial")

        // The old two-column unique index must go before the new one is built, and the user column
        // must already exist, so one app can have a row per user, for example serial 0 and serial
        // 10.
        db.execSQL("DROP INDEX index_AppEntity_package_name_class_name")
        db.execSQL("CREATE UNIQUE INDEX index_AppEntity_" +
                "package_name_class_name_user ON `AppEntity` " +
                "(package_name, class_name, user)")
    }
}
