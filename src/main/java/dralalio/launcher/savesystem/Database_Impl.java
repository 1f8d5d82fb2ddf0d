/*
 * Defines the SQLite schema behind a Room database and builds the open helper that creates, checks
 * and opens it. On first creation, createAllTables builds ten tables plus their indexes and writes
 * an identity row. On each open, onOpen stores the connection, turns on foreign keys and starts
 * change tracking. onValidateSchema compares each table, in a fixed order, against what is found
 * on disk and stops at the first mismatch. The DAO accessors each create one instance lazily under
 * this object's monitor and reuse it afterwards. createInvalidationTracker lists the same ten
 * tables so that queries over them can be observed for changes.
 */
package dralalio.launcher.savesystem;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;

import app.purchase.AppDaoImpl;
import app.purchase.FeedDao;
import androidx.room.util.DBUtil;
import app.purchase.EventDao;
import app.purchase.EventDaoImpl;
import app.purchase.FeedDaoImpl;
import app.purchase.LauncherDao;
import app.purchase.PurchaseDao;
import app.purchase.PurchaseDao_Impl;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.room.util.TableInfo;

import dralalio.launcher.shortcut.ShortcutDaoImpl;
import dralalio.launcher.widget.EntryRegistry;
import dralalio.launcher.widget.WidgetDaoImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Concrete Database whose DAO getters return lazily built implementations bound to this instance,
 * so all of them share one open helper and one invalidation tracker.
 */
public final class Database_Impl extends Database {
  /**
   * Cached result of launcherDao(); it is volatile so the unlocked null check in the getter sees a
   * fully built instance published by another thread.
   */
  private volatile LauncherDao purchaseDao;

  /**
   * Cached result of changeNotifier(), filled once under the same lock as the other DAO fields.
   */
  private volatile FeedDao usageDao;

  /**
   * Cached result of purchaseDao().
   */
  private volatile PurchaseDao appDao;

  /**
   * Cached result of postStore().
   */
  private volatile dralalio.launcher.stream.PostStore postDao;

  /**
   * Cached result of eventDao().
   */
  private volatile EventDao eventDao;

  /**
   * Cached result of iconPackStore().
   */
  private volatile dralalio.launcher.icon.IconPackStore customIconDao;

  /**
   * Cached result of shortcutDao().
   */
  private volatile dralalio.launcher.shortcut.WeatherProvider shortcutDao;

  /**
   * Cached result of entryRegistry().
   */
  private volatile EntryRegistry widgetDao;

  /**
   * Wraps the schema delegate in a RoomOpenHelper, then asks the configured factory for the SQLite
   * helper that drives it; the returned helper calls back into the delegate on create, upgrade and
   * open.
   */
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // The constructor argument is the schema version that RoomOpenHelper compares with the version
    // stored in the database file to decide between create, migrate or open.
    final RoomOpenHelper _openHelper = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(47) {
      // Runs only when the database file has no schema yet; IF NOT EXISTS makes each statement a
      // no-op if the object is already there.
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // The id column auto-increments, so inserts that leave it at zero get a fresh row id
        // instead of colliding.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `App` (`icon` BLOB NOT NULL, `label` TEXT NOT NULL, `normalized_label` TEXT NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `package_name` TEXT NOT NULL, `class_name` TEXT NOT NULL, `user` INTEGER NOT NULL, `flags` INTEGER NOT NULL, `icon_color` INTEGER NOT NULL, `version_code` INTEGER NOT NULL, `install_date` INTEGER NOT NULL, `added_to_db_date` INTEGER NOT NULL, `last_updated_date` INTEGER NOT NULL, `usage` INTEGER NOT NULL, `rank` INTEGER NOT NULL, `store_cat` INTEGER NOT NULL, `categories` INTEGER NOT NULL)");
        // Allows at most one App row per package, class and user triple; a second insert with the
        // same three values hits this unique constraint.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `app_entity_pcu_index` ON `App` (`package_name`, `class_name`, `user`)");
        // Feed rows are identified by the three-part key, so the same item_id may appear under
        // several id, type and item_index combinations.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Feed` (`id` INTEGER NOT NULL, `type` INTEGER NOT NULL, `item_index` INTEGER NOT NULL, `item_id` INTEGER NOT NULL, `item_type` INTEGER NOT NULL, PRIMARY KEY(`id`, `type`, `item_index`))");
        // feed_type doubles as the auto-increment row id here.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ContextualProfile` (`feed_type` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `uuid` TEXT NOT NULL, `flags` INTEGER NOT NULL, `creation_time` INTEGER NOT NULL, `last_trigger_time` INTEGER NOT NULL)");
        // A duplicate uuid is rejected by this unique index even though uuid is not the primary
        // key.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_ContextualProfile_uuid` ON `ContextualProfile` (`uuid`)");
        // The key is date alone, so two rows with the same date value cannot coexist.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Oc` (`date` INTEGER NOT NULL, `flags` INTEGER NOT NULL, `item_id` INTEGER NOT NULL, `item_type` INTEGER NOT NULL, PRIMARY KEY(`date`))");
        // icon, class_name, original_label, original_icon, icon_res and long_label have no NOT
        // NULL, so these are the only Shortcut columns that may be null.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Shortcut` (`icon` BLOB, `icon_color` INTEGER NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `package_name` TEXT NOT NULL, `class_name` TEXT, `user` INTEGER NOT NULL, `shortcut_id` TEXT NOT NULL, `launch_intents` TEXT NOT NULL, `categories` TEXT NOT NULL, `label` TEXT NOT NULL, `original_label` TEXT, `normalized_label` TEXT NOT NULL, `flags` INTEGER NOT NULL, `original_icon` BLOB, `original_icon_color` INTEGER NOT NULL, `time_stamp` INTEGER NOT NULL, `type` INTEGER NOT NULL, `fallback_app_id` INTEGER NOT NULL, `app_id` INTEGER NOT NULL, `usage` INTEGER NOT NULL, `icon_res` TEXT, `long_label` TEXT, `rank` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Widget` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `package_name` TEXT NOT NULL, `class_name` TEXT NOT NULL, `user` INTEGER NOT NULL, `time_stamp` INTEGER NOT NULL, `widget_id` INTEGER NOT NULL, `label` TEXT NOT NULL, `normalized_label` TEXT NOT NULL, `width` INTEGER NOT NULL, `height` INTEGER NOT NULL, `alignment` INTEGER NOT NULL, `flags` INTEGER NOT NULL)");
        // The four-column key lets one item hold several rows, one per launcher icon pack and
        // suggestion_index.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `CustomIcon` (`icon` BLOB, `icon_color` INTEGER NOT NULL, `flags` INTEGER NOT NULL, `icon_icon_pack_package_name` TEXT NOT NULL, `icon_resource_name` TEXT, `launcher_icon_pack_package_name` TEXT NOT NULL, `suggestion_index` INTEGER NOT NULL, `version` INTEGER NOT NULL, `item_id` INTEGER NOT NULL, `item_type` INTEGER NOT NULL, PRIMARY KEY(`item_id`, `item_type`, `launcher_icon_pack_package_name`, `suggestion_index`))");
        // Non-unique index for lookups by item alone, which use only the first two key columns.
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_CustomIcon_item_id_item_type` ON `CustomIcon` (`item_id`, `item_type`)");
        // Non-unique index for lookups or deletes by launcher icon pack.
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_CustomIcon_launcher_icon_pack_package_name` ON `CustomIcon` (`launcher_icon_pack_package_name`)");
        // A purchase is keyed by its token string, so storing the same token twice targets the
        // same row.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Purchase` (`purchase_token` TEXT NOT NULL, `sku` TEXT NOT NULL, `purchase_time` INTEGER NOT NULL, `order_id` TEXT NOT NULL, `jwt` TEXT, `flags` INTEGER NOT NULL, PRIMARY KEY(`purchase_token`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Post` (`id` INTEGER NOT NULL, `title` TEXT NOT NULL, `type` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `img_url` TEXT, `content` TEXT, `flags` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // Deleting or renumbering a Post removes or updates its VoteOption rows, but only while
        // foreign keys are enabled on the connection, which onOpen does.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `VoteOption` (`id` INTEGER NOT NULL, `post` INTEGER NOT NULL, `data` TEXT NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`post`) REFERENCES `Post`(`id`) ON UPDATE CASCADE ON DELETE CASCADE )");
        // Indexing the child column lets the cascade find a post's options without a full scan of
        // VoteOption.
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_VoteOption_post` ON `VoteOption` (`post`)");
        // Room keeps its schema identity in this one-row table and reads it back when the database
        // is opened.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The fixed key means INSERT OR REPLACE overwrites the single row instead of adding a
        // second one.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '9b7cabc2deebb0a6b4e84ee4a5e860da')");
      }

      // Used when the database must be rebuilt without a migration path; after dropping every
      // table the callbacks are told, so they can react to the lost data.
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `App`");
        _db.execSQL("DROP TABLE IF EXISTS `Feed`");
        _db.execSQL("DROP TABLE IF EXISTS `ContextualProfile`");
        _db.execSQL("DROP TABLE IF EXISTS `Oc`");
        _db.execSQL("DROP TABLE IF EXISTS `Shortcut`");
        _db.execSQL("DROP TABLE IF EXISTS `Widget`");
        _db.execSQL("DROP TABLE IF EXISTS `CustomIcon`");
        _db.execSQL("DROP TABLE IF EXISTS `Purchase`");
        _db.execSQL("DROP TABLE IF EXISTS `Post`");
        _db.execSQL("DROP TABLE IF EXISTS `VoteOption`");
        // mCallbacks may be null when no callbacks were registered, so each loop is guarded.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      // Runs after createAllTables on a fresh database and forwards the event to every registered
      // callback in list order.
      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      // Clears any FTS sync triggers before migrations run so the migration steps do not fire them
      // while altering tables.
      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      // Nothing to do after migrations; validation of the result happens in onValidateSchema.
      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      // Called each time a connection is opened, after any create or migration work.
      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The base class uses this reference for its own queries, so it is set before the tracker
        // or callbacks touch the database.
        mDatabase = _db;
        // SQLite leaves foreign key enforcement off per connection, so without this the VoteOption
        // cascade would not run.
        _db.execSQL("PRAGMA foreign_keys = ON");
        // Sets up the change tracking for the tables listed in createInvalidationTracker on this
        // connection.
        internalInitInvalidationTracker(_db);
        // Callbacks run last so they see the database with foreign keys and tracking already in
        // place.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // Builds the expected TableInfo for each table and compares it with TableInfo.read from the
      // file; the first mismatch returns an invalid result carrying both descriptions, and tables
      // after it are not checked.
      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Each Column takes the name, SQL type, not-null flag, position in the primary key (zero
        // when not part of it), default value and origin.
        final HashMap<String, TableInfo.Column> _columnsApp = new HashMap<String, TableInfo.Column>(17);
        _columnsApp.put("icon", new TableInfo.Column("icon", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsApp.put("label", new TableInfo.Column("label", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsApp.put("normalized_label", new TableInfo.Column("normalized_label", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Position 1 marks id as the sole primary key column, matching INTEGER PRIMARY KEY in the
        // CREATE statement.
        _columnsApp.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsApp.put("package_name", new TableInfo.Column("package_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsApp.put("class_name", new TableInfo.Column("class_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsApp.put("user", new TableInfo.Column("user", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsApp.put("flags", new TableInfo.Column("flags", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsApp.put("icon_color", new TableInfo.Column("icon_color", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsApp.put("version_code", new TableInfo.Column("version_code", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsApp.put("install_date", new TableInfo.Column("install_date", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsApp.put("added_to_db_date", new TableInfo.Column("added_to_db_date", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsApp.put("last_updated_date", new TableInfo.Column("last_updated_date", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsApp.put("usage", new TableInfo.Column("usage", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsApp.put("rank", new TableInfo.Column("rank", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsApp.put("store_cat", new TableInfo.Column("store_cat", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsApp.put("categories", new TableInfo.Column("categories", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // App has no foreign keys, so an empty set is expected; a table that gained one on disk
        // would fail the equality check.
        final HashSet<TableInfo.ForeignKey> _foreignKeysApp = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesApp = new HashSet<TableInfo.Index>(1);
        // The index must match by name, uniqueness and column order for the tables to compare
        // equal.
        _indicesApp.add(new TableInfo.Index("app_entity_pcu_index", true, Arrays.asList("package_name","class_name","user")));
        final TableInfo _infoApp = new TableInfo("App", _columnsApp, _foreignKeysApp, _indicesApp);
        // Reads the live table's columns, foreign keys and indexes from the database for
        // comparison.
        final TableInfo _existingApp = TableInfo.read(_db, "App");
        // Any difference in columns, keys or indexes makes the whole validation fail with this
        // table's details.
        if (! _infoApp.equals(_existingApp)) {
          return new RoomOpenHelper.ValidationResult(false, "App(dralalio.launcher.app.AppEntity).\n"
                  + " Expected:\n" + _infoApp + "\n"
                  + " Found:\n" + _existingApp);
        }
        // Feed is expected to have no indexes beyond its primary key.
        final HashMap<String, TableInfo.Column> _columnsFeed = new HashMap<String, TableInfo.Column>(5);
        _columnsFeed.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        // The positions 1, 2 and 3 on id, type and item_index mirror PRIMARY KEY(id, type,
        // item_index); listing them in another order would not match the stored table.
        _columnsFeed.put("type", new TableInfo.Column("type", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFeed.put("item_index", new TableInfo.Column("item_index", "INTEGER", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFeed.put("item_id", new TableInfo.Column("item_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFeed.put("item_type", new TableInfo.Column("item_type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFeed = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesFeed = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoFeed = new TableInfo("Feed", _columnsFeed, _foreignKeysFeed, _indicesFeed);
        final TableInfo _existingFeed = TableInfo.read(_db, "Feed");
        if (! _infoFeed.equals(_existingFeed)) {
          return new RoomOpenHelper.ValidationResult(false, "Feed(dralalio.launcher.item_info.feed.FeedEntity).\n"
                  + " Expected:\n" + _infoFeed + "\n"
                  + " Found:\n" + _existingFeed);
        }
        // The expected uuid index is unique, matching the CREATE UNIQUE INDEX statement.
        final HashMap<String, TableInfo.Column> _columnsContextualProfile = new HashMap<String, TableInfo.Column>(5);
        _columnsContextualProfile.put("feed_type", new TableInfo.Column("feed_type", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContextualProfile.put("uuid", new TableInfo.Column("uuid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContextualProfile.put("flags", new TableInfo.Column("flags", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContextualProfile.put("creation_time", new TableInfo.Column("creation_time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContextualProfile.put("last_trigger_time", new TableInfo.Column("last_trigger_time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysContextualProfile = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesContextualProfile = new HashSet<TableInfo.Index>(1);
        _indicesContextualProfile.add(new TableInfo.Index("index_ContextualProfile_uuid", true, Arrays.asList("uuid")));
        final TableInfo _infoContextualProfile = new TableInfo("ContextualProfile", _columnsContextualProfile, _foreignKeysContextualProfile, _indicesContextualProfile);
        final TableInfo _existingContextualProfile = TableInfo.read(_db, "ContextualProfile");
        if (! _infoContextualProfile.equals(_existingContextualProfile)) {
          return new RoomOpenHelper.ValidationResult(false, "ContextualProfile(dralalio.launcher.contextual.ContextualProfileEntity).\n"
                  + " Expected:\n" + _infoContextualProfile + "\n"
                  + " Found:\n" + _existingContextualProfile);
        }
        // Oc expects date as primary key position 1 and every column not null.
        final HashMap<String, TableInfo.Column> _columnsOc = new HashMap<String, TableInfo.Column>(4);
        _columnsOc.put("date", new TableInfo.Column("date", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOc.put("flags", new TableInfo.Column("flags", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOc.put("item_id", new TableInfo.Column("item_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOc.put("item_type", new TableInfo.Column("item_type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysOc = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesOc = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoOc = new TableInfo("Oc", _columnsOc, _foreignKeysOc, _indicesOc);
        final TableInfo _existingOc = TableInfo.read(_db, "Oc");
        if (! _infoOc.equals(_existingOc)) {
          return new RoomOpenHelper.ValidationResult(false, "Oc(dralalio.launcher.usage.OcEntity).\n"
                  + " Expected:\n" + _infoOc + "\n"
                  + " Found:\n" + _existingOc);
        }
        // Shortcut has 23 columns and no expected indexes.
        final HashMap<String, TableInfo.Column> _columnsShortcut = new HashMap<String, TableInfo.Column>(23);
        // The false not-null flag here and on the other optional columns must agree with the
        // missing NOT NULL in the CREATE statement.
        _columnsShortcut.put("icon", new TableInfo.Column("icon", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShortcut.put("icon_color", new TableInfo.Column("icon_color", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShortcut.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShortcut.put("package_name", new TableInfo.Column("package_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShortcut.put("class_name", new TableInfo.Column("class_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShortcut.put("user", new TableInfo.Column("user", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShortcut.put("shortcut_id", new TableInfo.Column("shortcut_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShortcut.put("launch_intents", new TableInfo.Column("launch_intents", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShortcut.put("categories", new TableInfo.Column("categories", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShortcut.put("label", new TableInfo.Column("label", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShortcut.put("original_label", new TableInfo.Column("original_label", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShortcut.put("normalized_label", new TableInfo.Column("normalized_label", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShortcut.put("flags", new TableInfo.Column("flags", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShortcut.put("original_icon", new TableInfo.Column("original_icon", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShortcut.put("original_icon_color", new TableInfo.Column("original_icon_color", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShortcut.put("time_stamp", new TableInfo.Column("time_stamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShortcut.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShortcut.put("fallback_app_id", new TableInfo.Column("fallback_app_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShortcut.put("app_id", new TableInfo.Column("app_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShortcut.put("usage", new TableInfo.Column("usage", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShortcut.put("icon_res", new TableInfo.Column("icon_res", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShortcut.put("long_label", new TableInfo.Column("long_label", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShortcut.put("rank", new TableInfo.Column("rank", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysShortcut = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesShortcut = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoShortcut = new TableInfo("Shortcut", _columnsShortcut, _foreignKeysShortcut, _indicesShortcut);
        final TableInfo _existingShortcut = TableInfo.read(_db, "Shortcut");
        if (! _infoShortcut.equals(_existingShortcut)) {
          return new RoomOpenHelper.ValidationResult(false, "Shortcut(dralalio.launcher.shortcut.ShortcutEntity).\n"
                  + " Expected:\n" + _infoShortcut + "\n"
                  + " Found:\n" + _existingShortcut);
        }
        // Widget columns are all not null with id as the only key column.
        final HashMap<String, TableInfo.Column> _columnsWidget = new HashMap<String, TableInfo.Column>(12);
        _columnsWidget.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWidget.put("package_name", new TableInfo.Column("package_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWidget.put("class_name", new TableInfo.Column("class_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWidget.put("user", new TableInfo.Column("user", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWidget.put("time_stamp", new TableInfo.Column("time_stamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWidget.put("widget_id", new TableInfo.Column("widget_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWidget.put("label", new TableInfo.Column("label", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWidget.put("normalized_label", new TableInfo.Column("normalized_label", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWidget.put("width", new TableInfo.Column("width", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWidget.put("height", new TableInfo.Column("height", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWidget.put("alignment", new TableInfo.Column("alignment", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWidget.put("flags", new TableInfo.Column("flags", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWidget = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesWidget = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoWidget = new TableInfo("Widget", _columnsWidget, _foreignKeysWidget, _indicesWidget);
        final TableInfo _existingWidget = TableInfo.read(_db, "Widget");
        if (! _infoWidget.equals(_existingWidget)) {
          return new RoomOpenHelper.ValidationResult(false, "Widget(dralalio.launcher.widget.WidgetEntity).\n"
                  + " Expected:\n" + _infoWidget + "\n"
                  + " Found:\n" + _existingWidget);
        }
        // CustomIcon is checked for both its composite key and its two non-unique indexes.
        final HashMap<String, TableInfo.Column> _columnsCustomIcon = new HashMap<String, TableInfo.Column>(10);
        _columnsCustomIcon.put("icon", new TableInfo.Column("icon", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomIcon.put("icon_color", new TableInfo.Column("icon_color", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomIcon.put("flags", new TableInfo.Column("flags", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomIcon.put("icon_icon_pack_package_name", new TableInfo.Column("icon_icon_pack_package_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomIcon.put("icon_resource_name", new TableInfo.Column("icon_resource_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The key positions trace as item_id 1, item_type 2, launcher_icon_pack_package_name 3,
        // suggestion_index 4, the same order as PRIMARY KEY in createAllTables even though the map
        // is filled in another order.
        _columnsCustomIcon.put("launcher_icon_pack_package_name", new TableInfo.Column("launcher_icon_pack_package_name", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomIcon.put("suggestion_index", new TableInfo.Column("suggestion_index", "INTEGER", true, 4, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomIcon.put("version", new TableInfo.Column("version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomIcon.put("item_id", new TableInfo.Column("item_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomIcon.put("item_type", new TableInfo.Column("item_type", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCustomIcon = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCustomIcon = new HashSet<TableInfo.Index>(2);
        // False marks this index as non-unique, matching CREATE INDEX without UNIQUE.
        _indicesCustomIcon.add(new TableInfo.Index("index_CustomIcon_item_id_item_type", false, Arrays.asList("item_id","item_type")));
        _indicesCustomIcon.add(new TableInfo.Index("index_CustomIcon_launcher_icon_pack_package_name", false, Arrays.asList("launcher_icon_pack_package_name")));
        final TableInfo _infoCustomIcon = new TableInfo("CustomIcon", _columnsCustomIcon, _foreignKeysCustomIcon, _indicesCustomIcon);
        final TableInfo _existingCustomIcon = TableInfo.read(_db, "CustomIcon");
        if (! _infoCustomIcon.equals(_existingCustomIcon)) {
          return new RoomOpenHelper.ValidationResult(false, "CustomIcon(dralalio.launcher.icon.CustomIconEntity).\n"
                  + " Expected:\n" + _infoCustomIcon + "\n"
                  + " Found:\n" + _existingCustomIcon);
        }
        // Purchase expects purchase_token as its single text key and jwt as the only nullable
        // column.
        final HashMap<String, TableInfo.Column> _columnsPurchase = new HashMap<String, TableInfo.Column>(6);
        _columnsPurchase.put("purchase_token", new TableInfo.Column("purchase_token", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPurchase.put("sku", new TableInfo.Column("sku", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPurchase.put("purchase_time", new TableInfo.Column("purchase_time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPurchase.put("order_id", new TableInfo.Column("order_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPurchase.put("jwt", new TableInfo.Column("jwt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPurchase.put("flags", new TableInfo.Column("flags", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPurchase = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPurchase = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPurchase = new TableInfo("Purchase", _columnsPurchase, _foreignKeysPurchase, _indicesPurchase);
        final TableInfo _existingPurchase = TableInfo.read(_db, "Purchase");
        if (! _infoPurchase.equals(_existingPurchase)) {
          return new RoomOpenHelper.ValidationResult(false, "Purchase(dralalio.launcher.purchase.PurchaseEntity).\n"
                  + " Expected:\n" + _infoPurchase + "\n"
                  + " Found:\n" + _existingPurchase);
        }
        // Post expects img_url and content as its only nullable columns.
        final HashMap<String, TableInfo.Column> _columnsPost = new HashMap<String, TableInfo.Column>(7);
        _columnsPost.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPost.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPost.put("type", new TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPost.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPost.put("img_url", new TableInfo.Column("img_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPost.put("content", new TableInfo.Column("content", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPost.put("flags", new TableInfo.Column("flags", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPost = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPost = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPost = new TableInfo("Post", _columnsPost, _foreignKeysPost, _indicesPost);
        final TableInfo _existingPost = TableInfo.read(_db, "Post");
        if (! _infoPost.equals(_existingPost)) {
          return new RoomOpenHelper.ValidationResult(false, "Post(dralalio.launcher.stream.PostEntity).\n"
                  + " Expected:\n" + _infoPost + "\n"
                  + " Found:\n" + _existingPost);
        }
        // VoteOption is the only table here expected to carry a foreign key.
        final HashMap<String, TableInfo.Column> _columnsVoteOption = new HashMap<String, TableInfo.Column>(3);
        _columnsVoteOption.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVoteOption.put("post", new TableInfo.Column("post", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVoteOption.put("data", new TableInfo.Column("data", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysVoteOption = new HashSet<TableInfo.ForeignKey>(1);
        // Expects post to reference Post.id with CASCADE on both delete and update, the same
        // actions as the CREATE statement.
        _foreignKeysVoteOption.add(new TableInfo.ForeignKey("Post", "CASCADE", "CASCADE", Arrays.asList("post"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesVoteOption = new HashSet<TableInfo.Index>(1);
        _indicesVoteOption.add(new TableInfo.Index("index_VoteOption_post", false, Arrays.asList("post")));
        final TableInfo _infoVoteOption = new TableInfo("VoteOption", _columnsVoteOption, _foreignKeysVoteOption, _indicesVoteOption);
        final TableInfo _existingVoteOption = TableInfo.read(_db, "VoteOption");
        if (! _infoVoteOption.equals(_existingVoteOption)) {
          return new RoomOpenHelper.ValidationResult(false, "VoteOption(dralalio.launcher.stream.VoteOptionEntity).\n"
                  + " Expected:\n" + _infoVoteOption + "\n"
                  + " Found:\n" + _existingVoteOption);
        }
        // Reached only when all ten tables matched.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "9b7cabc2deebb0a6b4e84ee4a5e860da", "0ee01c27b9105932cc28638058da908a");
    // A null config.name would give an in-memory database with the SQLite helper; the open helper
    // built above is wired in as the callback.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openHelper).build();
    // The factory supplied in the configuration chooses the actual SQLite helper implementation.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  /**
   * Returns one AppDaoImpl for the life of this database, built on first call.
   */
  @Override
  public LauncherDao launcherDao() {
    // The unlocked read avoids taking the monitor on every call once the instance exists.
    if (purchaseDao != null) {
      return purchaseDao;
    } else {
      // Every accessor locks on this, so two threads racing on the first call build only one
      // instance.
      synchronized (this) {
        // Checked again inside the lock because another thread may have filled the field while
        // this one waited.
        if (purchaseDao == null) {
          purchaseDao = new AppDaoImpl(this);
        }
        return purchaseDao;
      }
    }
  }

  /**
   * Same lazy pattern as launcherDao, returning one FeedDaoImpl stored in usageDao.
   */
  @Override
  public FeedDao changeNotifier() {
    if (usageDao != null) {
      return usageDao;
    } else {
      synchronized (this) {
        if(usageDao == null) {
          usageDao = new FeedDaoImpl(this);
        }
        return usageDao;
      }
    }
  }

  /**
   * Same lazy pattern, returning one PurchaseDao_Impl stored in appDao.
   */
  @Override
  public PurchaseDao purchaseDao() {
    if (appDao != null) {
      return appDao;
    } else {
      synchronized (this) {
        if(appDao == null) {
          appDao = new PurchaseDao_Impl(this);
        }
        return appDao;
      }
    }
  }

  /**
   * Same lazy pattern, returning one PostVoteDaoImpl stored in postDao.
   */
  @Override
  public dralalio.launcher.stream.PostStore postStore() {
    if (postDao != null) {
      return postDao;
    } else {
      synchronized (this) {
        if(postDao == null) {
          postDao = new dralalio.launcher.stream.PostVoteDaoImpl(this);
        }
        return postDao;
      }
    }
  }

  /**
   * Same lazy pattern, returning one EventDaoImpl.
   */
  @Override
  public EventDao eventDao() {
    if (eventDao != null) {
      return eventDao;
    } else {
      synchronized (this) {
        if(eventDao == null) {
          eventDao = new EventDaoImpl(this);
        }
        return eventDao;
      }
    }
  }

  /**
   * Same lazy pattern, returning one CustomIconDao_Impl stored in customIconDao.
   */
  @Override
  public dralalio.launcher.icon.IconPackStore iconPackStore() {
    if (customIconDao != null) {
      return customIconDao;
    } else {
      synchronized (this) {
        if(customIconDao == null) {
          customIconDao = new dralalio.launcher.icon.CustomIconDao_Impl(this);
        }
        return customIconDao;
      }
    }
  }

  /**
   * Same lazy pattern, returning one ShortcutDaoImpl stored in shortcutDao.
   */
  @Override
  public dralalio.launcher.shortcut.WeatherProvider shortcutDao() {
    if (shortcutDao != null) {
      return shortcutDao;
    } else {
      synchronized (this) {
        if(shortcutDao == null) {
          shortcutDao = new ShortcutDaoImpl(this);
        }
        return shortcutDao;
      }
    }
  }

  /**
   * Same lazy pattern, returning one WidgetDaoImpl stored in widgetDao.
   */
  @Override
  public EntryRegistry entryRegistry() {
    if (widgetDao != null) {
      return widgetDao;
    } else {
      synchronized (this) {
        if(widgetDao == null) {
          widgetDao = new WidgetDaoImpl(this);
        }
        return widgetDao;
      }
    }
  }

  /**
   * The tracker needs the table names to watch; there are no shadow tables or views, so both maps
   * are empty.
   */
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // The list must name every table created in createAllTables, or changes to a missing table
    // would not notify observers.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "App","Feed","ContextualProfile","Oc","Shortcut","Widget","CustomIcon","Purchase","Post","VoteOption");
  }
}
