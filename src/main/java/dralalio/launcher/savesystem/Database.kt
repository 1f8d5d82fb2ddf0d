package dralalio.launcher.savesystem

import androidx.room.RoomDatabase
import app.purchase.EventDao
import app.purchase.FeedDao
import app.purchase.LauncherDao
import app.purchase.PurchaseDao
import dralalio.launcher.icon.IconPackStore
import dralalio.launcher.shortcut.WeatherProvider
import dralalio.launcher.stream.PostStore
import dralalio.launcher.widget.EntryRegistry

/**
 * The launcher's Room database (file "DataBase", schema 47); Database_Impl gives each DAO.
 */
abstract class Database : RoomDatabase() {
    abstract fun launcherDao(): LauncherDao

    abstract fun changeNotifier(): FeedDao

    abstract fun purchaseDao(): PurchaseDao

    abstract fun postStore(): PostStore

    abstract fun eventDao(): EventDao

    abstract fun iconPackStore(): IconPackStore

    abstract fun shortcutDao(): WeatherProvider

    abstract fun entryRegistry(): EntryRegistry

    // The same DAOs under the names their callers use.
    fun getLauncherDao(): LauncherDao = launcherDao()

    fun getAppCache(): LauncherDao = launcherDao()

    fun getShortcutDao(): WeatherProvider = shortcutDao()

    fun appWidgetDao(): EntryRegistry = entryRegistry()

    fun getWidgetRegistry(): EntryRegistry = entryRegistry()

    /** Usage events (table Oc), which name the items they happened to. */
    fun itemDao(): EventDao = eventDao()

    fun getItemDao(): EventDao = eventDao()

    /** Feeds, the per-item ones included (table Feed). */
    fun getRankDao(): FeedDao = changeNotifier()

    fun getChangeDao(): FeedDao = changeNotifier()

    /**
     * Deletes every row of every table in one transaction; foreign keys are checked only at its
     * end, so the order of the deletes does not matter.
     */
    override fun clearAllTables() {
        assertNotMainThread()
        val db = openHelper.writableDatabase
        try {
            beginTransaction()
            db.execSQL("PRAGMA defer_foreign_keys = TRUE")
            for (table in TABLES) {
                db.execSQL("DELETE FROM `$table`")
            }
            setTransactionSuccessful()
        } finally {
            endTransaction()
            db.query("PRAGMA wal_checkpoint(FULL)").close()
            if (!db.inTransaction()) {
                db.execSQL("VACUUM")
            }
        }
    }

    private companion object {
        val TABLES = arrayOf(
            "App", "Feed", "ContextualProfile", "Oc", "Shortcut", "Widget", "CustomIcon",
            "Purchase", "Post", "VoteOption",
        )
    }
}
