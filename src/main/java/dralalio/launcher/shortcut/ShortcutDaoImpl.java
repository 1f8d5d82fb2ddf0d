/*
 * Maps rows of the SQLite table `Shortcut` to and from ShortcutInfo2 and ShortcutData2 objects
 * through Room, as the WeatherProvider implementation. The constructor builds three entity
 * adapters over one RoomDatabase: insert-or-replace, insert-or-abort, and update keyed on `id`. It
 * also builds reusable statements, and every later call runs through these or through a pooled
 * query built on the spot. Writes open a transaction, mark it successful only after the statement
 * returns, and end it in a finally block, so a thrown error rolls the write back. Reads bind their
 * arguments, run the query, copy each cursor row into a new object, then close the cursor and
 * release the pooled query.
 */
package dralalio.launcher.shortcut;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import app.purchase.AppDatabaseUpdates;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import androidx.room.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * All fields are final and set once in the constructor, and the object keeps no other state
 * between calls; callers reach it only through the WeatherProvider methods it overrides.
 */
public final class ShortcutDaoImpl implements WeatherProvider {
    /**
     * Database that every adapter, statement and query runs against; it also supplies the begin,
     * success and end calls that wrap each write.
     */
    private final RoomDatabase __db;
    /**
     * Writes with INSERT OR REPLACE, so a row whose key clashes with an existing row replaces it;
     * used only by updateShortcut.
     */
    private final EntityInsertionAdapter<ShortcutInfo2> __insertionAdapterOfShortcutInfo2;
    /**
     * Binds columns the same way as the replace adapter but uses INSERT OR ABORT, so a key or
     * constraint clash throws instead of overwriting; used by addShortcut and cacheShortcuts.
     */
    private final EntityInsertionAdapter<ShortcutInfo2> __insertionAdapterOfShortcutInfo2_1;
    /**
     * Runs UPDATE OR ABORT on the row whose `id` equals the entity's getShortcutId; used by
     * removeShortcut and replaceDynamicShortcuts. When no row has that key, nothing changes and
     * nothing is inserted.
     */
    private final EntityDeletionOrUpdateAdapter<ShortcutInfo2> __updateAdapterOfShortcutInfo2;

    /**
     * Reusable statement that writes one row's `usage` column; swapRanks binds it as (new usage
     * value, row id).
     */
    private final SharedSQLiteStatement __preparedStmtOfUpdate;

    /**
     * Reusable statement with no arguments that empties the table; used by clearShortcuts.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    /**
     * Reusable statement that deletes rows by `id`; used by deleteShortcutRank.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteById;

    /**
     * Only builds the adapter and statement objects around the given database; the SQL text of
     * each comes from its createQuery when Room asks for it.
     */
    public ShortcutDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        // Parameter positions run from 1 for `icon` to 23 for `rank`, matching the column list in
        // the SQL. Adding a column needs a new placeholder, a new bind at the same position, and
        // the same change in the other two adapters.
        this.__insertionAdapterOfShortcutInfo2 = new EntityInsertionAdapter<ShortcutInfo2>(__db) {
            @Override
            public String createQuery() {
                // nullif(?, 0) turns a bound 0 for `id` into NULL, so getShortcutId 0 inserts NULL
                // while 7 inserts 7. When `id` is an INTEGER PRIMARY KEY, SQLite then picks the
                // key itself.
                return "INSERT OR REPLACE INTO `Shortcut` (`icon`,`icon_color`,`id`,`package_name`,`class_name`,`user`,`shortcut_id`,`launch_intents`,`categories`,`label`,`original_label`,`normalized_label`,`flags`,`original_icon`,`original_icon_color`,`time_stamp`,`type`,`fallback_app_id`,`app_id`,`usage`,`icon_res`,`long_label`,`rank`) VALUES (?,?,nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            // Room calls bind once per entity before executing the compiled INSERT, so in a list
            // insert the same statement is rebound for each element.
            @Override
            public void bind(SupportSQLiteStatement statement, ShortcutInfo2 value) {
                // Each nullable getter is checked first so that a null becomes SQL NULL instead of
                // reaching bindBlob or bindString; numeric getters are bound directly and never
                // produce NULL.
                if (value.getPayload() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindBlob(1, value.getPayload());
                }
                // `icon_color` receives getFlags; the read queries give this column back through
                // setFlags, not through the constructor.
                statement.bindLong(2, value.getFlags());
                // getShortcutId goes to parameter 3, which the SQL wraps in nullif, so this is the
                // one value that can change on its way into the table.
                statement.bindLong(3, value.getShortcutId());
                if (value.getLabel() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, value.getLabel());
                }
                if (value.getPackageName() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, value.getPackageName());
                }
                // `user` receives getTimestamp as a long; on the read side it comes back as the
                // fourth constructor argument through getLong.
                statement.bindLong(6, value.getTimestamp());
                if (value.getTargetUri() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, value.getTargetUri());
                }
                if (value.getShortLabel() == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, value.getShortLabel());
                }
                if (value.getLongLabel() == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, value.getLongLabel());
                }
                if (value.getIntentAction() == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, value.getIntentAction());
                }
                if (value.getComponentName() == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindString(11, value.getComponentName());
                }
                if (value.getCategory() == null) {
                    statement.bindNull(12);
                } else {
                    statement.bindString(12, value.getCategory());
                }
                // `flags` receives getIconRes. The read queries test bits 2 and 16 of this column,
                // so the value bound here decides whether getPinnedShortcuts returns the row and
                // whether it sorts first in the ranked lists.
                statement.bindLong(13, value.getIconRes());
                if (value.getIconBytes() == null) {
                    statement.bindNull(14);
                } else {
                    statement.bindBlob(14, value.getIconBytes());
                }
                statement.bindLong(15, value.getSortOrder());
                statement.bindLong(16, value.getLastUsed());
                // `type` receives getPriority. Queries split rows into type 0 and type 1, so this
                // value decides which of them can see the row.
                statement.bindLong(17, value.getPriority());
                statement.bindLong(18, value.getState());
                // `app_id` receives getRank, and the next line puts getBadgeCount into `usage`,
                // the column that swapRanks later overwrites.
                statement.bindLong(19, value.getRank());
                statement.bindLong(20, value.getBadgeCount());
                if (value.getDescription() == null) {
                    statement.bindNull(21);
                } else {
                    statement.bindString(21, value.getDescription());
                }
                if (value.getExtraData() == null) {
                    statement.bindNull(22);
                } else {
                    statement.bindString(22, value.getExtraData());
                }
                // `rank` receives getVersion; the ranked list queries sort on this column in
                // descending order after the bit-16 test.
                statement.bindLong(23, value.getVersion());
            }
        };
        // Differs from the adapter above only in the conflict clause of its SQL; the bind body is
        // identical, so a change to either must be made in both.
        this.__insertionAdapterOfShortcutInfo2_1 = new EntityInsertionAdapter<ShortcutInfo2>(__db) {
            @Override
            public String createQuery() {
                // With OR ABORT, a primary-key or unique clash makes the statement fail and throw;
                // inside the callers' transactions, that undoes every row written by the same
                // call.
                return "INSERT OR ABORT INTO `Shortcut` (`icon`,`icon_color`,`id`,`package_name`,`class_name`,`user`,`shortcut_id`,`launch_intents`,`categories`,`label`,`original_label`,`normalized_label`,`flags`,`original_icon`,`original_icon_color`,`time_stamp`,`type`,`fallback_app_id`,`app_id`,`usage`,`icon_res`,`long_label`,`rank`) VALUES (?,?,nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, ShortcutInfo2 value) {
                if (value.getPayload() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindBlob(1, value.getPayload());
                }
                statement.bindLong(2, value.getFlags());
                statement.bindLong(3, value.getShortcutId());
                if (value.getLabel() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, value.getLabel());
                }
                if (value.getPackageName() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, value.getPackageName());
                }
                statement.bindLong(6, value.getTimestamp());
                if (value.getTargetUri() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, value.getTargetUri());
                }
                if (value.getShortLabel() == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, value.getShortLabel());
                }
                if (value.getLongLabel() == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, value.getLongLabel());
                }
                if (value.getIntentAction() == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, value.getIntentAction());
                }
                if (value.getComponentName() == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindString(11, value.getComponentName());
                }
                if (value.getCategory() == null) {
                    statement.bindNull(12);
                } else {
                    statement.bindString(12, value.getCategory());
                }
                statement.bindLong(13, value.getIconRes());
                if (value.getIconBytes() == null) {
                    statement.bindNull(14);
                } else {
                    statement.bindBlob(14, value.getIconBytes());
                }
                statement.bindLong(15, value.getSortOrder());
                statement.bindLong(16, value.getLastUsed());
                statement.bindLong(17, value.getPriority());
                statement.bindLong(18, value.getState());
                statement.bindLong(19, value.getRank());
                statement.bindLong(20, value.getBadgeCount());
                if (value.getDescription() == null) {
                    statement.bindNull(21);
                } else {
                    statement.bindString(21, value.getDescription());
                }
                if (value.getExtraData() == null) {
                    statement.bindNull(22);
                } else {
                    statement.bindString(22, value.getExtraData());
                }
                statement.bindLong(23, value.getVersion());
            }
        };
        // Binds the same 23 SET values as the insert adapters and then the key once more for the
        // WHERE clause, so it takes 24 parameters.
        this.__updateAdapterOfShortcutInfo2 = new EntityDeletionOrUpdateAdapter<ShortcutInfo2>(__db) {
            @Override
            public String createQuery() {
                // SET includes `id` itself, so an update writes the key back with the value it
                // matched on. There is no nullif here, so a key of 0 is written as 0 and matches
                // only a row whose id is 0.
                return "UPDATE OR ABORT `Shortcut` SET `icon` = ?,`icon_color` = ?,`id` = ?,`package_name` = ?,`class_name` = ?,`user` = ?,`shortcut_id` = ?,`launch_intents` = ?,`categories` = ?,`label` = ?,`original_label` = ?,`normalized_label` = ?,`flags` = ?,`original_icon` = ?,`original_icon_color` = ?,`time_stamp` = ?,`type` = ?,`fallback_app_id` = ?,`app_id` = ?,`usage` = ?,`icon_res` = ?,`long_label` = ?,`rank` = ? WHERE `id` = ?";
            }

            // Positions 1 to 23 follow the SET list in order, with the same getter at each
            // position as in the insert adapters.
            @Override
            public void bind(SupportSQLiteStatement statement, ShortcutInfo2 value) {
                if (value.getPayload() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindBlob(1, value.getPayload());
                }
                statement.bindLong(2, value.getFlags());
                statement.bindLong(3, value.getShortcutId());
                if (value.getLabel() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, value.getLabel());
                }
                if (value.getPackageName() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, value.getPackageName());
                }
                statement.bindLong(6, value.getTimestamp());
                if (value.getTargetUri() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, value.getTargetUri());
                }
                if (value.getShortLabel() == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, value.getShortLabel());
                }
                if (value.getLongLabel() == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, value.getLongLabel());
                }
                if (value.getIntentAction() == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, value.getIntentAction());
                }
                if (value.getComponentName() == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindString(11, value.getComponentName());
                }
                if (value.getCategory() == null) {
                    statement.bindNull(12);
                } else {
                    statement.bindString(12, value.getCategory());
                }
                statement.bindLong(13, value.getIconRes());
                if (value.getIconBytes() == null) {
                    statement.bindNull(14);
                } else {
                    statement.bindBlob(14, value.getIconBytes());
                }
                statement.bindLong(15, value.getSortOrder());
                statement.bindLong(16, value.getLastUsed());
                statement.bindLong(17, value.getPriority());
                statement.bindLong(18, value.getState());
                statement.bindLong(19, value.getRank());
                statement.bindLong(20, value.getBadgeCount());
                if (value.getDescription() == null) {
                    statement.bindNull(21);
                } else {
                    statement.bindString(21, value.getDescription());
                }
                if (value.getExtraData() == null) {
                    statement.bindNull(22);
                } else {
                    statement.bindString(22, value.getExtraData());
                }
                statement.bindLong(23, value.getVersion());
                // Parameter 24 fills the WHERE clause; with getShortcutId 12, only the row with id
                // 12 changes, and when no row has that id nothing changes.
                statement.bindLong(24, value.getShortcutId());
            }
        };
        this.__preparedStmtOfUpdate = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Example: binding (5, 9) sets `usage` to 5 on the row with id 9 and leaves every
                // other row as it was.
                final String _query = "UPDATE Shortcut SET usage = (?) WHERE id = (?)";
                return _query;
            }
        };
        // Created but never kept or used.
        new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "UPDATE Shortcut SET normalized_label = ? WHERE id = ?";
                return _query;
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Has no WHERE clause, so every row is removed.
                final String _query = "DELETE FROM Shortcut";
                return _query;
            }
        };
        this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM Shortcut WHERE id = ?";
                return _query;
            }
        };
    }

    /**
     * Inserts one row with OR ABORT inside its own transaction. If the key already exists, the
     * insert throws, endTransaction runs without the success mark, and nothing is written.
     */
    @Override
    public void addShortcut(final ShortcutInfo2 shortcut) {
        // Throws before any work if a suspending Room transaction is active; each blocking method
        // below starts with the same check.
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __insertionAdapterOfShortcutInfo2_1.insert(shortcut);
            // Reached only when the insert returns normally; endTransaction in the finally block
            // then commits, and on any other path it rolls back.
            __db.setTransactionSuccessful();
        } finally {
            // endTransaction has to run on every path, because skipping it after an exception
            // would leave a transaction open for later calls on this thread.
            __db.endTransaction();
        }
    }

    /**
     * Writes with INSERT OR REPLACE, so it creates a missing row or overwrites one with the same
     * key. SQLite's REPLACE removes the clashing row before inserting, so every column comes from
     * the given entity. With getShortcutId 0, the key binds as NULL through nullif.
     */
    @Override
    public void updateShortcut(final ShortcutInfo2 shortcutInfo) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __insertionAdapterOfShortcutInfo2.insert(shortcutInfo);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    /**
     * Issues the UPDATE from the update adapter for one entity. The row whose `id` equals
     * getShortcutId is rewritten with all 23 of the entity's values, inside its own transaction.
     */
    @Override
    public void removeShortcut(final ShortcutInfo2 shortcut) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // handle returns the number of rows changed, and that count is not used here; 0 would
            // mean that no row had the key.
            __updateAdapterOfShortcutInfo2.handle(shortcut);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    /**
     * Runs the WeatherProvider default updateShortcuts inside one transaction. Any calls it
     * makes on this DAO open nested transactions that join this one, so together they commit or,
     * if it throws, roll back.
     */
    @Override
    public void updateShortcuts(final List<AppDatabaseUpdates.ShortcutRelation> relations) {
        __db.beginTransaction();
        try {
            // Passes the list through unchanged; what gets read or written is decided by the
            // WeatherProvider default method running inside this transaction.
            WeatherProvider.super.updateShortcuts(relations);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    /**
     * Updates each entity's row by `id` through handleMultiple in one transaction. An element with
     * no matching row is skipped, and a failure on any element rolls back the updates already made
     * for earlier ones. An empty list still opens and commits a transaction.
     */
    @Override
    public void replaceDynamicShortcuts(final List<ShortcutInfo2> updated) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __updateAdapterOfShortcutInfo2.handleMultiple(updated);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    /**
     * Runs one UPDATE, in which `usage` of the row with id id1 becomes id2. For example,
     * swapRanks(4, 9) binds 9 first and 4 second, so row 4 gets usage 9 and row 9 is not touched.
     */
    @Override
    public void swapRanks(final int id1, final int id2) {
        __db.assertNotSuspendingTransaction();
        // acquire can hand back the cached compiled statement, so the release in the finally block
        // is needed before the next caller can reuse it.
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdate.acquire();
        int _argIndex = 1;
        // Parameter 1 is the new `usage` value, id2, and parameter 2 is the row key, id1.
        _stmt.bindLong(_argIndex, id2);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, id1);
        __db.beginTransaction();
        try {
            // The returned count of changed rows is not used; an id1 with no row changes nothing
            // and raises no error.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            // Release comes after endTransaction and still runs when the update threw, so the
            // shared statement is always returned.
            __preparedStmtOfUpdate.release(_stmt);
        }
    }

    /**
     * Returns every row with no filter and no ORDER BY, so the list follows whatever order SQLite
     * returns; an empty table gives an empty list, never null.
     */
    @Override
    public List<ShortcutInfo2> getAllShortcuts() {
        final String _sql = "SELECT * FROM Shortcut";
        // Takes a pooled query object sized for zero arguments. The release in the finally block
        // returns it to the pool after the cursor is closed, and every read below follows the same
        // pattern.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        // false asks Room not to copy the cursor, and null passes no cancellation signal; the
        // cursor stays tied to the database until it is closed in the finally block.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Column positions are looked up by name once, before the loop. The local variable
            // names here do not follow the columns, so go by the quoted column name to see which
            // value each index reads.
            final int _cursorIndexOfPayload = CursorUtil.getColumnIndex(_cursor, "icon");
            final int _cursorIndexOfFlags = CursorUtil.getColumnIndex(_cursor, "icon_color");
            final int _cursorIndexOfShortcutId = CursorUtil.getColumnIndex(_cursor, "id");
            final int _cursorIndexOfLabel = CursorUtil.getColumnIndex(_cursor, "package_name");
            final int _cursorIndexOfPackageName = CursorUtil.getColumnIndex(_cursor, "class_name");
            final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndex(_cursor, "user");
            final int _cursorIndexOfTargetUri = CursorUtil.getColumnIndex(_cursor, "shortcut_id");
            final int _cursorIndexOfShortLabel = CursorUtil.getColumnIndex(_cursor, "launch_intents");
            final int _cursorIndexOfLongLabel = CursorUtil.getColumnIndex(_cursor, "categories");
            final int _cursorIndexOfIntentAction = CursorUtil.getColumnIndex(_cursor, "label");
            final int _cursorIndexOfComponentName = CursorUtil.getColumnIndex(_cursor, "original_label");
            final int _cursorIndexOfNormalizedLabel = CursorUtil.getColumnIndex(_cursor, "normalized_label");
            final int _cursorIndexOfFlags_1 = CursorUtil.getColumnIndex(_cursor, "flags");
            final int _cursorIndexOfIconBytes = CursorUtil.getColumnIndex(_cursor, "original_icon");
            final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndex(_cursor, "original_icon_color");
            final int _cursorIndexOfLastUsed = CursorUtil.getColumnIndex(_cursor, "time_stamp");
            final int _cursorIndexOfPriority = CursorUtil.getColumnIndex(_cursor, "type");
            final int _cursorIndexOfState = CursorUtil.getColumnIndex(_cursor, "fallback_app_id");
            final int _cursorIndexOfBadgeCount = CursorUtil.getColumnIndex(_cursor, "app_id");
            final int _cursorIndexOfRank = CursorUtil.getColumnIndex(_cursor, "usage");
            final int _cursorIndexOfIconRes = CursorUtil.getColumnIndex(_cursor, "icon_res");
            final int _cursorIndexOfDescription = CursorUtil.getColumnIndex(_cursor, "long_label");
            final int _cursorIndexOfExtraData = CursorUtil.getColumnIndex(_cursor, "rank");
            // Sizing the list with getCount sets its capacity to the number of result rows, so
            // adding items does not regrow it.
            final List<ShortcutInfo2> _result = new ArrayList<ShortcutInfo2>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final ShortcutInfo2 _item;
                // The constructor takes 21 values in table column order, from `id` to `rank`;
                // `icon` and `icon_color` are not constructor arguments and are set next. Text and
                // blob reads give back SQL NULL as Java null.
                _item = new ShortcutInfo2(_cursor.getInt(_cursorIndexOfShortcutId), _cursor.getString(_cursorIndexOfLabel), _cursor.getString(_cursorIndexOfPackageName), _cursor.getLong(_cursorIndexOfTimestamp), _cursor.getString(_cursorIndexOfTargetUri), _cursor.getString(_cursorIndexOfShortLabel), _cursor.getString(_cursorIndexOfLongLabel), _cursor.getString(_cursorIndexOfIntentAction), _cursor.getString(_cursorIndexOfComponentName), _cursor.getString(_cursorIndexOfNormalizedLabel), _cursor.getInt(_cursorIndexOfFlags_1), _cursor.getBlob(_cursorIndexOfIconBytes), _cursor.getInt(_cursorIndexOfSortOrder), _cursor.getLong(_cursorIndexOfLastUsed), _cursor.getInt(_cursorIndexOfPriority), _cursor.getInt(_cursorIndexOfState), _cursor.getInt(_cursorIndexOfBadgeCount), _cursor.getInt(_cursorIndexOfRank), _cursor.getString(_cursorIndexOfIconRes), _cursor.getString(_cursorIndexOfDescription), _cursor.getInt(_cursorIndexOfExtraData));
                // `icon` goes to setPayload and `icon_color` to setFlags, the reverse of the first
                // two parameters bound by the adapters.
                _item.setPayload(_cursor.getBlob(_cursorIndexOfPayload));
                _item.setFlags(_cursor.getInt(_cursorIndexOfFlags));
                _result.add(_item);
            }
            return _result;
        } finally {
            // The cursor is closed first and the pooled query is released after it, on both normal
            // return and exception.
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns rows with `type` 0 whose `flags` lacks bit 2, ordered by bit 16 first and then
     * `rank` descending. For example, flags 18 (16+2) is dropped, and flags 16 with rank 1 comes
     * before flags 0 with rank 50. Among rows with equal bit 16, rank 8 comes before rank 3.
     */
    @Override
    public List<ShortcutInfo2> getDynamicShortcuts() {
        // In SQLite `&` binds tighter than `=`, so `flags & 2 = 0` reads as (flags & 2) = 0; ORDER
        // BY (flags & 16) DESC then puts 16 ahead of 0.
        final String _sql = "SELECT * FROM Shortcut WHERE type == 0 AND  flags & 2 = 0 ORDER BY  (flags & 16) DESC,rank DESC";
        // Takes no arguments, because the type and both bit tests are literals in the SQL.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfPayload = CursorUtil.getColumnIndex(_cursor, "icon");
            final int _cursorIndexOfFlags = CursorUtil.getColumnIndex(_cursor, "icon_color");
            final int _cursorIndexOfShortcutId = CursorUtil.getColumnIndex(_cursor, "id");
            final int _cursorIndexOfLabel = CursorUtil.getColumnIndex(_cursor, "package_name");
            final int _cursorIndexOfPackageName = CursorUtil.getColumnIndex(_cursor, "class_name");
            final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndex(_cursor, "user");
            final int _cursorIndexOfTargetUri = CursorUtil.getColumnIndex(_cursor, "shortcut_id");
            final int _cursorIndexOfShortLabel = CursorUtil.getColumnIndex(_cursor, "launch_intents");
            final int _cursorIndexOfLongLabel = CursorUtil.getColumnIndex(_cursor, "categories");
            final int _cursorIndexOfIntentAction = CursorUtil.getColumnIndex(_cursor, "label");
            final int _cursorIndexOfComponentName = CursorUtil.getColumnIndex(_cursor, "original_label");
            final int _cursorIndexOfNormalizedLabel = CursorUtil.getColumnIndex(_cursor, "normalized_label");
            final int _cursorIndexOfFlags_1 = CursorUtil.getColumnIndex(_cursor, "flags");
            final int _cursorIndexOfIconBytes = CursorUtil.getColumnIndex(_cursor, "original_icon");
            final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndex(_cursor, "original_icon_color");
            final int _cursorIndexOfLastUsed = CursorUtil.getColumnIndex(_cursor, "time_stamp");
            final int _cursorIndexOfPriority = CursorUtil.getColumnIndex(_cursor, "type");
            final int _cursorIndexOfState = CursorUtil.getColumnIndex(_cursor, "fallback_app_id");
            final int _cursorIndexOfBadgeCount = CursorUtil.getColumnIndex(_cursor, "app_id");
            final int _cursorIndexOfRank = CursorUtil.getColumnIndex(_cursor, "usage");
            final int _cursorIndexOfIconRes = CursorUtil.getColumnIndex(_cursor, "icon_res");
            final int _cursorIndexOfDescription = CursorUtil.getColumnIndex(_cursor, "long_label");
            final int _cursorIndexOfExtraData = CursorUtil.getColumnIndex(_cursor, "rank");
            final List<ShortcutInfo2> _result = new ArrayList<ShortcutInfo2>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final ShortcutInfo2 _item;
                _item = new ShortcutInfo2(_cursor.getInt(_cursorIndexOfShortcutId), _cursor.getString(_cursorIndexOfLabel), _cursor.getString(_cursorIndexOfPackageName), _cursor.getLong(_cursorIndexOfTimestamp), _cursor.getString(_cursorIndexOfTargetUri), _cursor.getString(_cursorIndexOfShortLabel), _cursor.getString(_cursorIndexOfLongLabel), _cursor.getString(_cursorIndexOfIntentAction), _cursor.getString(_cursorIndexOfComponentName), _cursor.getString(_cursorIndexOfNormalizedLabel), _cursor.getInt(_cursorIndexOfFlags_1), _cursor.getBlob(_cursorIndexOfIconBytes), _cursor.getInt(_cursorIndexOfSortOrder), _cursor.getLong(_cursorIndexOfLastUsed), _cursor.getInt(_cursorIndexOfPriority), _cursor.getInt(_cursorIndexOfState), _cursor.getInt(_cursorIndexOfBadgeCount), _cursor.getInt(_cursorIndexOfRank), _cursor.getString(_cursorIndexOfIconRes), _cursor.getString(_cursorIndexOfDescription), _cursor.getInt(_cursorIndexOfExtraData));
                _item.setPayload(_cursor.getBlob(_cursorIndexOfPayload));
                _item.setFlags(_cursor.getInt(_cursorIndexOfFlags));
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns rows of any type whose `flags` has bit 2, sorted by `id` ascending. The bare `flags
     * & 2` counts as true when it is nonzero, so flags 3 gives 2 and is kept, while flags 5 gives
     * 0 and is left out.
     */
    @Override
    public List<ShortcutInfo2> getPinnedShortcuts() {
        final String _sql = "SELECT * FROM Shortcut WHERE flags & 2 ORDER BY id ASC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfPayload = CursorUtil.getColumnIndex(_cursor, "icon");
            final int _cursorIndexOfFlags = CursorUtil.getColumnIndex(_cursor, "icon_color");
            final int _cursorIndexOfShortcutId = CursorUtil.getColumnIndex(_cursor, "id");
            final int _cursorIndexOfLabel = CursorUtil.getColumnIndex(_cursor, "package_name");
            final int _cursorIndexOfPackageName = CursorUtil.getColumnIndex(_cursor, "class_name");
            final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndex(_cursor, "user");
            final int _cursorIndexOfTargetUri = CursorUtil.getColumnIndex(_cursor, "shortcut_id");
            final int _cursorIndexOfShortLabel = CursorUtil.getColumnIndex(_cursor, "launch_intents");
            final int _cursorIndexOfLongLabel = CursorUtil.getColumnIndex(_cursor, "categories");
            final int _cursorIndexOfIntentAction = CursorUtil.getColumnIndex(_cursor, "label");
            final int _cursorIndexOfComponentName = CursorUtil.getColumnIndex(_cursor, "original_label");
            final int _cursorIndexOfNormalizedLabel = CursorUtil.getColumnIndex(_cursor, "normalized_label");
            final int _cursorIndexOfFlags_1 = CursorUtil.getColumnIndex(_cursor, "flags");
            final int _cursorIndexOfIconBytes = CursorUtil.getColumnIndex(_cursor, "original_icon");
            final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndex(_cursor, "original_icon_color");
            final int _cursorIndexOfLastUsed = CursorUtil.getColumnIndex(_cursor, "time_stamp");
            final int _cursorIndexOfPriority = CursorUtil.getColumnIndex(_cursor, "type");
            final int _cursorIndexOfState = CursorUtil.getColumnIndex(_cursor, "fallback_app_id");
            final int _cursorIndexOfBadgeCount = CursorUtil.getColumnIndex(_cursor, "app_id");
            final int _cursorIndexOfRank = CursorUtil.getColumnIndex(_cursor, "usage");
            final int _cursorIndexOfIconRes = CursorUtil.getColumnIndex(_cursor, "icon_res");
            final int _cursorIndexOfDescription = CursorUtil.getColumnIndex(_cursor, "long_label");
            final int _cursorIndexOfExtraData = CursorUtil.getColumnIndex(_cursor, "rank");
            final List<ShortcutInfo2> _result = new ArrayList<ShortcutInfo2>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final ShortcutInfo2 _item;
                _item = new ShortcutInfo2(_cursor.getInt(_cursorIndexOfShortcutId), _cursor.getString(_cursorIndexOfLabel), _cursor.getString(_cursorIndexOfPackageName), _cursor.getLong(_cursorIndexOfTimestamp), _cursor.getString(_cursorIndexOfTargetUri), _cursor.getString(_cursorIndexOfShortLabel), _cursor.getString(_cursorIndexOfLongLabel), _cursor.getString(_cursorIndexOfIntentAction), _cursor.getString(_cursorIndexOfComponentName), _cursor.getString(_cursorIndexOfNormalizedLabel), _cursor.getInt(_cursorIndexOfFlags_1), _cursor.getBlob(_cursorIndexOfIconBytes), _cursor.getInt(_cursorIndexOfSortOrder), _cursor.getLong(_cursorIndexOfLastUsed), _cursor.getInt(_cursorIndexOfPriority), _cursor.getInt(_cursorIndexOfState), _cursor.getInt(_cursorIndexOfBadgeCount), _cursor.getInt(_cursorIndexOfRank), _cursor.getString(_cursorIndexOfIconRes), _cursor.getString(_cursorIndexOfDescription), _cursor.getInt(_cursorIndexOfExtraData));
                _item.setPayload(_cursor.getBlob(_cursorIndexOfPayload));
                _item.setFlags(_cursor.getInt(_cursorIndexOfFlags));
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns `type` 1 rows for one package and user whose class_name equals the given class or is
     * NULL. They are sorted like getDynamicShortcuts: bit 16 of flags first, then rank descending.
     */
    @Override
    public List<ShortcutInfo2> getShortcuts(final String packageName, final String className,
            final long userId) {
        // Because of the `OR class_name IS NULL` test, rows stored without a class match every
        // class of their package.
        final String _sql = "SELECT * FROM Shortcut WHERE type == 1 AND package_name = (?) AND (class_name = (?) OR class_name IS NULL) AND user = (?) ORDER BY  (flags & 16) DESC,rank DESC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
        int _argIndex = 1;
        // A null packageName binds NULL, and `package_name = NULL` is never true in SQL, so the
        // result is then an empty list. A null className likewise matches only rows whose
        // class_name IS NULL.
        if (packageName == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, packageName);
        }
        _argIndex = 2;
        if (className == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, className);
        }
        _argIndex = 3;
        _statement.bindLong(_argIndex, userId);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfPayload = CursorUtil.getColumnIndex(_cursor, "icon");
            final int _cursorIndexOfFlags = CursorUtil.getColumnIndex(_cursor, "icon_color");
            final int _cursorIndexOfShortcutId = CursorUtil.getColumnIndex(_cursor, "id");
            final int _cursorIndexOfLabel = CursorUtil.getColumnIndex(_cursor, "package_name");
            final int _cursorIndexOfPackageName = CursorUtil.getColumnIndex(_cursor, "class_name");
            final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndex(_cursor, "user");
            final int _cursorIndexOfTargetUri = CursorUtil.getColumnIndex(_cursor, "shortcut_id");
            final int _cursorIndexOfShortLabel = CursorUtil.getColumnIndex(_cursor, "launch_intents");
            final int _cursorIndexOfLongLabel = CursorUtil.getColumnIndex(_cursor, "categories");
            final int _cursorIndexOfIntentAction = CursorUtil.getColumnIndex(_cursor, "label");
            final int _cursorIndexOfComponentName = CursorUtil.getColumnIndex(_cursor, "original_label");
            final int _cursorIndexOfNormalizedLabel = CursorUtil.getColumnIndex(_cursor, "normalized_label");
            final int _cursorIndexOfFlags_1 = CursorUtil.getColumnIndex(_cursor, "flags");
            final int _cursorIndexOfIconBytes = CursorUtil.getColumnIndex(_cursor, "original_icon");
            final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndex(_cursor, "original_icon_color");
            final int _cursorIndexOfLastUsed = CursorUtil.getColumnIndex(_cursor, "time_stamp");
            final int _cursorIndexOfPriority = CursorUtil.getColumnIndex(_cursor, "type");
            final int _cursorIndexOfState = CursorUtil.getColumnIndex(_cursor, "fallback_app_id");
            final int _cursorIndexOfBadgeCount = CursorUtil.getColumnIndex(_cursor, "app_id");
            final int _cursorIndexOfRank = CursorUtil.getColumnIndex(_cursor, "usage");
            final int _cursorIndexOfIconRes = CursorUtil.getColumnIndex(_cursor, "icon_res");
            final int _cursorIndexOfDescription = CursorUtil.getColumnIndex(_cursor, "long_label");
            final int _cursorIndexOfExtraData = CursorUtil.getColumnIndex(_cursor, "rank");
            final List<ShortcutInfo2> _result = new ArrayList<ShortcutInfo2>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final ShortcutInfo2 _item;
                _item = new ShortcutInfo2(_cursor.getInt(_cursorIndexOfShortcutId), _cursor.getString(_cursorIndexOfLabel), _cursor.getString(_cursorIndexOfPackageName), _cursor.getLong(_cursorIndexOfTimestamp), _cursor.getString(_cursorIndexOfTargetUri), _cursor.getString(_cursorIndexOfShortLabel), _cursor.getString(_cursorIndexOfLongLabel), _cursor.getString(_cursorIndexOfIntentAction), _cursor.getString(_cursorIndexOfComponentName), _cursor.getString(_cursorIndexOfNormalizedLabel), _cursor.getInt(_cursorIndexOfFlags_1), _cursor.getBlob(_cursorIndexOfIconBytes), _cursor.getInt(_cursorIndexOfSortOrder), _cursor.getLong(_cursorIndexOfLastUsed), _cursor.getInt(_cursorIndexOfPriority), _cursor.getInt(_cursorIndexOfState), _cursor.getInt(_cursorIndexOfBadgeCount), _cursor.getInt(_cursorIndexOfRank), _cursor.getString(_cursorIndexOfIconRes), _cursor.getString(_cursorIndexOfDescription), _cursor.getInt(_cursorIndexOfExtraData));
                _item.setPayload(_cursor.getBlob(_cursorIndexOfPayload));
                _item.setFlags(_cursor.getInt(_cursorIndexOfFlags));
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public Integer findRankById(final long timestamp) {
        // Filters on `time_stamp`, not on `id`. LIMIT 1 with no ORDER BY returns one match, and
        // which one is unspecified when several rows share the timestamp.
        final String _sql = "SELECT id FROM Shortcut WHERE time_stamp = (?) LIMIT 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, timestamp);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final Integer _result;
            // When moveToFirst is false there is no row, which gives null; isNull also maps a NULL
            // `id` to null instead of reading it as an int.
            if (_cursor.moveToFirst()) {
                if (_cursor.isNull(0)) {
                    _result = null;
                } else {
                    _result = _cursor.getInt(0);
                }
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Has the same shape as findRankById with the package added to the filter but no LIMIT. Only
     * the first returned row is read, so when there are duplicates the answer depends on the order
     * SQLite returns.
     */
    @Override
    public Integer findRankByPackage(final String packageName, final long timestamp) {
        final String _sql = "SELECT id FROM Shortcut WHERE package_name = (?) AND time_stamp = (?)";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        if (packageName == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, packageName);
        }
        _argIndex = 2;
        _statement.bindLong(_argIndex, timestamp);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final Integer _result;
            if (_cursor.moveToFirst()) {
                if (_cursor.isNull(0)) {
                    _result = null;
                } else {
                    _result = _cursor.getInt(0);
                }
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns the `id` of the `type` 0 row that matches package, `shortcut_id` and user, or null.
     * A null package or id binds NULL and so never matches anything.
     */
    @Override
    public Integer findRankByKey(final String packageName, final String id, final long userId) {
        final String _sql = "SELECT id FROM Shortcut WHERE type == 0 AND package_name = (?) AND shortcut_id = (?) AND user = (?)";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
        int _argIndex = 1;
        if (packageName == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, packageName);
        }
        _argIndex = 2;
        if (id == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, id);
        }
        _argIndex = 3;
        _statement.bindLong(_argIndex, userId);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final Integer _result;
            if (_cursor.moveToFirst()) {
                if (_cursor.isNull(0)) {
                    _result = null;
                } else {
                    _result = _cursor.getInt(0);
                }
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Full-row form of findRankByKey: builds a ShortcutInfo2 from the first matching `type` 0 row,
     * or returns null when no row matches.
     */
    @Override
    public ShortcutInfo2 getShortcutByKey(final String packageName, final String id,
            final long userId) {
        final String _sql = "SELECT * FROM Shortcut WHERE type == 0 AND package_name = (?) AND shortcut_id = (?) AND user = (?)";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
        int _argIndex = 1;
        if (packageName == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, packageName);
        }
        _argIndex = 2;
        if (id == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, id);
        }
        _argIndex = 3;
        _statement.bindLong(_argIndex, userId);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfPayload = CursorUtil.getColumnIndex(_cursor, "icon");
            final int _cursorIndexOfFlags = CursorUtil.getColumnIndex(_cursor, "icon_color");
            final int _cursorIndexOfShortcutId = CursorUtil.getColumnIndex(_cursor, "id");
            final int _cursorIndexOfLabel = CursorUtil.getColumnIndex(_cursor, "package_name");
            final int _cursorIndexOfPackageName = CursorUtil.getColumnIndex(_cursor, "class_name");
            final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndex(_cursor, "user");
            final int _cursorIndexOfTargetUri = CursorUtil.getColumnIndex(_cursor, "shortcut_id");
            final int _cursorIndexOfShortLabel = CursorUtil.getColumnIndex(_cursor, "launch_intents");
            final int _cursorIndexOfLongLabel = CursorUtil.getColumnIndex(_cursor, "categories");
            final int _cursorIndexOfIntentAction = CursorUtil.getColumnIndex(_cursor, "label");
            final int _cursorIndexOfComponentName = CursorUtil.getColumnIndex(_cursor, "original_label");
            final int _cursorIndexOfNormalizedLabel = CursorUtil.getColumnIndex(_cursor, "normalized_label");
            final int _cursorIndexOfFlags_1 = CursorUtil.getColumnIndex(_cursor, "flags");
            final int _cursorIndexOfIconBytes = CursorUtil.getColumnIndex(_cursor, "original_icon");
            final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndex(_cursor, "original_icon_color");
            final int _cursorIndexOfLastUsed = CursorUtil.getColumnIndex(_cursor, "time_stamp");
            final int _cursorIndexOfPriority = CursorUtil.getColumnIndex(_cursor, "type");
            final int _cursorIndexOfState = CursorUtil.getColumnIndex(_cursor, "fallback_app_id");
            final int _cursorIndexOfBadgeCount = CursorUtil.getColumnIndex(_cursor, "app_id");
            final int _cursorIndexOfRank = CursorUtil.getColumnIndex(_cursor, "usage");
            final int _cursorIndexOfIconRes = CursorUtil.getColumnIndex(_cursor, "icon_res");
            final int _cursorIndexOfDescription = CursorUtil.getColumnIndex(_cursor, "long_label");
            final int _cursorIndexOfExtraData = CursorUtil.getColumnIndex(_cursor, "rank");
            final ShortcutInfo2 _result;
            // Only the first row is mapped, and any later matching rows are left unread when the
            // cursor closes.
            if (_cursor.moveToFirst()) {
                _result = new ShortcutInfo2(_cursor.getInt(_cursorIndexOfShortcutId), _cursor.getString(_cursorIndexOfLabel), _cursor.getString(_cursorIndexOfPackageName), _cursor.getLong(_cursorIndexOfTimestamp), _cursor.getString(_cursorIndexOfTargetUri), _cursor.getString(_cursorIndexOfShortLabel), _cursor.getString(_cursorIndexOfLongLabel), _cursor.getString(_cursorIndexOfIntentAction), _cursor.getString(_cursorIndexOfComponentName), _cursor.getString(_cursorIndexOfNormalizedLabel), _cursor.getInt(_cursorIndexOfFlags_1), _cursor.getBlob(_cursorIndexOfIconBytes), _cursor.getInt(_cursorIndexOfSortOrder), _cursor.getLong(_cursorIndexOfLastUsed), _cursor.getInt(_cursorIndexOfPriority), _cursor.getInt(_cursorIndexOfState), _cursor.getInt(_cursorIndexOfBadgeCount), _cursor.getInt(_cursorIndexOfRank), _cursor.getString(_cursorIndexOfIconRes), _cursor.getString(_cursorIndexOfDescription), _cursor.getInt(_cursorIndexOfExtraData));
                _result.setPayload(_cursor.getBlob(_cursorIndexOfPayload));
                _result.setFlags(_cursor.getInt(_cursorIndexOfFlags));
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns the full row whose `id` equals the argument, or null. Since both insert adapters
     * turn a 0 key into NULL, an argument of 0 finds a row only if the update adapter wrote id 0.
     */
    @Override
    public ShortcutInfo2 getShortcutByRank(final int id) {
        final String _sql = "SELECT * FROM Shortcut WHERE id = (?)";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, id);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfPayload = CursorUtil.getColumnIndex(_cursor, "icon");
            final int _cursorIndexOfFlags = CursorUtil.getColumnIndex(_cursor, "icon_color");
            final int _cursorIndexOfShortcutId = CursorUtil.getColumnIndex(_cursor, "id");
            final int _cursorIndexOfLabel = CursorUtil.getColumnIndex(_cursor, "package_name");
            final int _cursorIndexOfPackageName = CursorUtil.getColumnIndex(_cursor, "class_name");
            final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndex(_cursor, "user");
            final int _cursorIndexOfTargetUri = CursorUtil.getColumnIndex(_cursor, "shortcut_id");
            final int _cursorIndexOfShortLabel = CursorUtil.getColumnIndex(_cursor, "launch_intents");
            final int _cursorIndexOfLongLabel = CursorUtil.getColumnIndex(_cursor, "categories");
            final int _cursorIndexOfIntentAction = CursorUtil.getColumnIndex(_cursor, "label");
            final int _cursorIndexOfComponentName = CursorUtil.getColumnIndex(_cursor, "original_label");
            final int _cursorIndexOfNormalizedLabel = CursorUtil.getColumnIndex(_cursor, "normalized_label");
            final int _cursorIndexOfFlags_1 = CursorUtil.getColumnIndex(_cursor, "flags");
            final int _cursorIndexOfIconBytes = CursorUtil.getColumnIndex(_cursor, "original_icon");
            final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndex(_cursor, "original_icon_color");
            final int _cursorIndexOfLastUsed = CursorUtil.getColumnIndex(_cursor, "time_stamp");
            final int _cursorIndexOfPriority = CursorUtil.getColumnIndex(_cursor, "type");
            final int _cursorIndexOfState = CursorUtil.getColumnIndex(_cursor, "fallback_app_id");
            final int _cursorIndexOfBadgeCount = CursorUtil.getColumnIndex(_cursor, "app_id");
            final int _cursorIndexOfRank = CursorUtil.getColumnIndex(_cursor, "usage");
            final int _cursorIndexOfIconRes = CursorUtil.getColumnIndex(_cursor, "icon_res");
            final int _cursorIndexOfDescription = CursorUtil.getColumnIndex(_cursor, "long_label");
            final int _cursorIndexOfExtraData = CursorUtil.getColumnIndex(_cursor, "rank");
            final ShortcutInfo2 _result;
            if (_cursor.moveToFirst()) {
                _result = new ShortcutInfo2(_cursor.getInt(_cursorIndexOfShortcutId), _cursor.getString(_cursorIndexOfLabel), _cursor.getString(_cursorIndexOfPackageName), _cursor.getLong(_cursorIndexOfTimestamp), _cursor.getString(_cursorIndexOfTargetUri), _cursor.getString(_cursorIndexOfShortLabel), _cursor.getString(_cursorIndexOfLongLabel), _cursor.getString(_cursorIndexOfIntentAction), _cursor.getString(_cursorIndexOfComponentName), _cursor.getString(_cursorIndexOfNormalizedLabel), _cursor.getInt(_cursorIndexOfFlags_1), _cursor.getBlob(_cursorIndexOfIconBytes), _cursor.getInt(_cursorIndexOfSortOrder), _cursor.getLong(_cursorIndexOfLastUsed), _cursor.getInt(_cursorIndexOfPriority), _cursor.getInt(_cursorIndexOfState), _cursor.getInt(_cursorIndexOfBadgeCount), _cursor.getInt(_cursorIndexOfRank), _cursor.getString(_cursorIndexOfIconRes), _cursor.getString(_cursorIndexOfDescription), _cursor.getInt(_cursorIndexOfExtraData));
                _result.setPayload(_cursor.getBlob(_cursorIndexOfPayload));
                _result.setFlags(_cursor.getInt(_cursorIndexOfFlags));
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Works like getShortcuts but without the type filter, so `type` 0 and 1 rows for the package,
     * class (or NULL class) and user come back together, ordered by bit 16 of flags and then rank.
     */
    @Override
    public List<ShortcutInfo2> getShortcutsByKey(final String packageName, final String className,
            final long userId) {
        final String _sql = "SELECT * FROM Shortcut WHERE package_name = (?) AND (class_name = (?) OR class_name IS NULL) AND user = (?) ORDER BY  (flags & 16) DESC,rank DESC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
        int _argIndex = 1;
        if (packageName == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, packageName);
        }
        _argIndex = 2;
        if (className == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, className);
        }
        _argIndex = 3;
        _statement.bindLong(_argIndex, userId);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfPayload = CursorUtil.getColumnIndex(_cursor, "icon");
            final int _cursorIndexOfFlags = CursorUtil.getColumnIndex(_cursor, "icon_color");
            final int _cursorIndexOfShortcutId = CursorUtil.getColumnIndex(_cursor, "id");
            final int _cursorIndexOfLabel = CursorUtil.getColumnIndex(_cursor, "package_name");
            final int _cursorIndexOfPackageName = CursorUtil.getColumnIndex(_cursor, "class_name");
            final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndex(_cursor, "user");
            final int _cursorIndexOfTargetUri = CursorUtil.getColumnIndex(_cursor, "shortcut_id");
            final int _cursorIndexOfShortLabel = CursorUtil.getColumnIndex(_cursor, "launch_intents");
            final int _cursorIndexOfLongLabel = CursorUtil.getColumnIndex(_cursor, "categories");
            final int _cursorIndexOfIntentAction = CursorUtil.getColumnIndex(_cursor, "label");
            final int _cursorIndexOfComponentName = CursorUtil.getColumnIndex(_cursor, "original_label");
            final int _cursorIndexOfNormalizedLabel = CursorUtil.getColumnIndex(_cursor, "normalized_label");
            final int _cursorIndexOfFlags_1 = CursorUtil.getColumnIndex(_cursor, "flags");
            final int _cursorIndexOfIconBytes = CursorUtil.getColumnIndex(_cursor, "original_icon");
            final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndex(_cursor, "original_icon_color");
            final int _cursorIndexOfLastUsed = CursorUtil.getColumnIndex(_cursor, "time_stamp");
            final int _cursorIndexOfPriority = CursorUtil.getColumnIndex(_cursor, "type");
            final int _cursorIndexOfState = CursorUtil.getColumnIndex(_cursor, "fallback_app_id");
            final int _cursorIndexOfBadgeCount = CursorUtil.getColumnIndex(_cursor, "app_id");
            final int _cursorIndexOfRank = CursorUtil.getColumnIndex(_cursor, "usage");
            final int _cursorIndexOfIconRes = CursorUtil.getColumnIndex(_cursor, "icon_res");
            final int _cursorIndexOfDescription = CursorUtil.getColumnIndex(_cursor, "long_label");
            final int _cursorIndexOfExtraData = CursorUtil.getColumnIndex(_cursor, "rank");
            final List<ShortcutInfo2> _result = new ArrayList<ShortcutInfo2>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final ShortcutInfo2 _item;
                _item = new ShortcutInfo2(_cursor.getInt(_cursorIndexOfShortcutId), _cursor.getString(_cursorIndexOfLabel), _cursor.getString(_cursorIndexOfPackageName), _cursor.getLong(_cursorIndexOfTimestamp), _cursor.getString(_cursorIndexOfTargetUri), _cursor.getString(_cursorIndexOfShortLabel), _cursor.getString(_cursorIndexOfLongLabel), _cursor.getString(_cursorIndexOfIntentAction), _cursor.getString(_cursorIndexOfComponentName), _cursor.getString(_cursorIndexOfNormalizedLabel), _cursor.getInt(_cursorIndexOfFlags_1), _cursor.getBlob(_cursorIndexOfIconBytes), _cursor.getInt(_cursorIndexOfSortOrder), _cursor.getLong(_cursorIndexOfLastUsed), _cursor.getInt(_cursorIndexOfPriority), _cursor.getInt(_cursorIndexOfState), _cursor.getInt(_cursorIndexOfBadgeCount), _cursor.getInt(_cursorIndexOfRank), _cursor.getString(_cursorIndexOfIconRes), _cursor.getString(_cursorIndexOfDescription), _cursor.getInt(_cursorIndexOfExtraData));
                _item.setPayload(_cursor.getBlob(_cursorIndexOfPayload));
                _item.setFlags(_cursor.getInt(_cursorIndexOfFlags));
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<ShortcutInfo2> getShortcutsForUser(final long userId) {
        // Keeps the given userId's own rows. Bit 2 rows are dropped and the order is bit 16 first,
        // then rank descending.
        final String _sql = "SELECT * FROM Shortcut WHERE type == 0 AND user = (?) AND  flags & 2 = 0 ORDER BY  (flags & 16) DESC,rank DESC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, userId);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfPayload = CursorUtil.getColumnIndex(_cursor, "icon");
            final int _cursorIndexOfFlags = CursorUtil.getColumnIndex(_cursor, "icon_color");
            final int _cursorIndexOfShortcutId = CursorUtil.getColumnIndex(_cursor, "id");
            final int _cursorIndexOfLabel = CursorUtil.getColumnIndex(_cursor, "package_name");
            final int _cursorIndexOfPackageName = CursorUtil.getColumnIndex(_cursor, "class_name");
            final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndex(_cursor, "user");
            final int _cursorIndexOfTargetUri = CursorUtil.getColumnIndex(_cursor, "shortcut_id");
            final int _cursorIndexOfShortLabel = CursorUtil.getColumnIndex(_cursor, "launch_intents");
            final int _cursorIndexOfLongLabel = CursorUtil.getColumnIndex(_cursor, "categories");
            final int _cursorIndexOfIntentAction = CursorUtil.getColumnIndex(_cursor, "label");
            final int _cursorIndexOfComponentName = CursorUtil.getColumnIndex(_cursor, "original_label");
            final int _cursorIndexOfNormalizedLabel = CursorUtil.getColumnIndex(_cursor, "normalized_label");
            final int _cursorIndexOfFlags_1 = CursorUtil.getColumnIndex(_cursor, "flags");
            final int _cursorIndexOfIconBytes = CursorUtil.getColumnIndex(_cursor, "original_icon");
            final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndex(_cursor, "original_icon_color");
            final int _cursorIndexOfLastUsed = CursorUtil.getColumnIndex(_cursor, "time_stamp");
            final int _cursorIndexOfPriority = CursorUtil.getColumnIndex(_cursor, "type");
            final int _cursorIndexOfState = CursorUtil.getColumnIndex(_cursor, "fallback_app_id");
            final int _cursorIndexOfBadgeCount = CursorUtil.getColumnIndex(_cursor, "app_id");
            final int _cursorIndexOfRank = CursorUtil.getColumnIndex(_cursor, "usage");
            final int _cursorIndexOfIconRes = CursorUtil.getColumnIndex(_cursor, "icon_res");
            final int _cursorIndexOfDescription = CursorUtil.getColumnIndex(_cursor, "long_label");
            final int _cursorIndexOfExtraData = CursorUtil.getColumnIndex(_cursor, "rank");
            final List<ShortcutInfo2> _result = new ArrayList<ShortcutInfo2>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final ShortcutInfo2 _item;
                _item = new ShortcutInfo2(_cursor.getInt(_cursorIndexOfShortcutId), _cursor.getString(_cursorIndexOfLabel), _cursor.getString(_cursorIndexOfPackageName), _cursor.getLong(_cursorIndexOfTimestamp), _cursor.getString(_cursorIndexOfTargetUri), _cursor.getString(_cursorIndexOfShortLabel), _cursor.getString(_cursorIndexOfLongLabel), _cursor.getString(_cursorIndexOfIntentAction), _cursor.getString(_cursorIndexOfComponentName), _cursor.getString(_cursorIndexOfNormalizedLabel), _cursor.getInt(_cursorIndexOfFlags_1), _cursor.getBlob(_cursorIndexOfIconBytes), _cursor.getInt(_cursorIndexOfSortOrder), _cursor.getLong(_cursorIndexOfLastUsed), _cursor.getInt(_cursorIndexOfPriority), _cursor.getInt(_cursorIndexOfState), _cursor.getInt(_cursorIndexOfBadgeCount), _cursor.getInt(_cursorIndexOfRank), _cursor.getString(_cursorIndexOfIconRes), _cursor.getString(_cursorIndexOfDescription), _cursor.getInt(_cursorIndexOfExtraData));
                _item.setPayload(_cursor.getBlob(_cursorIndexOfPayload));
                _item.setFlags(_cursor.getInt(_cursorIndexOfFlags));
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns the ids of all rows with the given `type`, with no ORDER BY. Any int is accepted,
     * not only 0 and 1, and a NULL id becomes a null element, so code that unboxes the list must
     * allow for null.
     */
    @Override
    public List<Integer> getRelatedRanks(final int shortcutType) {
        final String _sql = "SELECT id FROM Shortcut WHERE type = (?)";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, shortcutType);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final List<Integer> _result = new ArrayList<Integer>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final Integer _item;
                if (_cursor.isNull(0)) {
                    _item = null;
                } else {
                    _item = _cursor.getInt(0);
                }
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns the ids for a package and user as a primitive array whose length equals the number
     * of matching rows. The array is empty when none match or when packageName is null.
     */
    @Override
    public int[] getShortcutRanks(final String packageName, final long userId) {
        final String _sql = "SELECT id FROM Shortcut WHERE package_name = (?) AND user = (?)";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        if (packageName == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, packageName);
        }
        _argIndex = 2;
        _statement.bindLong(_argIndex, userId);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // The array is allocated from getCount before the loop, and _index then fills
            // positions 0 to count-1 in the order rows arrive.
            final int[] _result = new int[_cursor.getCount()];
            int _index = 0;
            while (_cursor.moveToNext()) {
                // Column 0 is the only column selected, `id`.
                _result[_index] = _cursor.getInt(0);
                _index ++;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Removes every row in one transaction; if the delete fails, the rollback leaves all rows in
     * place.
     */
    @Override
    public void clearShortcuts() {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteAll.release(_stmt);
        }
    }

    /**
     * Deletes the row with the given `id`; an unknown id deletes nothing and raises no error.
     */
    @Override
    public void deleteShortcutRank(final int id) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, id);
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteById.release(_stmt);
        }
    }

    /**
     * Inserts the whole list with OR ABORT in one transaction, so a single clashing key throws and
     * undoes the rows already inserted by this call. An empty list commits an empty transaction.
     */
    @Override
    public void cacheShortcuts(final List<ShortcutInfo2> shortcuts) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __insertionAdapterOfShortcutInfo2_1.insert(shortcuts);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    /**
     * Builds the IN list with one placeholder per element; for example, three ids give `id IN
     * (?,?,?)`. The SQL text therefore changes with the list size and is compiled again on each
     * call.
     */
    @Override
    public void removeShortcutRanks(final List<Integer> ids) {
        __db.assertNotSuspendingTransaction();
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("DELETE FROM Shortcut WHERE id IN (");
        final int _inputSize = ids.size();
        // For an empty list this emits `IN ()`, which SQLite accepts as an empty set, so nothing
        // is deleted.
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        // compileStatement builds a new statement for this call only; unlike the reusable
        // statements above, it is not acquired from a cache.
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        int _argIndex = 1;
        for (Integer _item : ids) {
            // A null element binds NULL, which equals no id and so deletes nothing, while the
            // other elements still take effect.
            if (_item == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindLong(_argIndex, _item);
            }
            // Bind positions start at 1 and advance once per element, which keeps them lined up
            // with the placeholders.
            _argIndex ++;
        }
        // Compiling and binding happen before the transaction opens, and only the execution runs
        // inside it.
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    /**
     * Same as removeShortcutRanks for a primitive int array, so no element can be null. A repeated
     * value only repeats a placeholder, and the row is still deleted once.
     */
    @Override
    public void deleteRanks(final int[] ranks) {
        __db.assertNotSuspendingTransaction();
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("DELETE FROM Shortcut WHERE id IN (");
        final int _inputSize = ranks.length;
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        int _argIndex = 1;
        for (int _item : ranks) {
            _stmt.bindLong(_argIndex, _item);
            _argIndex ++;
        }
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    /**
     * Reads only six columns of `type` 0 rows for the given package and user into ShortcutData2,
     * which skips the blob columns.
     */
    @Override
    public List<ShortcutData2> getShortcutGroupsForPackage(final String packageName, final long userId) {
        // The outer parentheses in the WHERE clause only group; all three conditions are joined
        // with AND.
        final String _sql = "SELECT id, shortcut_id, time_stamp, package_name, user, flags FROM Shortcut WHERE (package_name = (?) AND user = (?) AND type = 0)";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        if (packageName == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, packageName);
        }
        _argIndex = 2;
        _statement.bindLong(_argIndex, userId);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndex(_cursor, "id");
            final int _cursorIndexOfShortcutId = CursorUtil.getColumnIndex(_cursor, "shortcut_id");
            final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndex(_cursor, "time_stamp");
            final int _cursorIndexOfPackageName = CursorUtil.getColumnIndex(_cursor, "package_name");
            final int _cursorIndexOfUserId = CursorUtil.getColumnIndex(_cursor, "user");
            final int _cursorIndexOfFlags = CursorUtil.getColumnIndex(_cursor, "flags");
            // There is no ORDER BY, so the list follows the order SQLite returns the rows in.
            final List<ShortcutData2> _result = new ArrayList<ShortcutData2>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final ShortcutData2 _item;
                final int _tmpId;
                _tmpId = _cursor.getInt(_cursorIndexOfId);
                final String _tmpShortcutId;
                _tmpShortcutId = _cursor.getString(_cursorIndexOfShortcutId);
                final long _tmpTimestamp;
                _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
                final String _tmpPackageName;
                _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
                final long _tmpUserId;
                _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
                final int _tmpFlags;
                _tmpFlags = _cursor.getInt(_cursorIndexOfFlags);
                // ShortcutData2 receives id, shortcut_id, time_stamp, package_name, user and flags
                // in that order, and here each variable name matches the column it was read from.
                _item = new ShortcutData2(_tmpId,_tmpShortcutId,_tmpTimestamp,_tmpPackageName,_tmpUserId,_tmpFlags);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Uses the same six-column projection for every `type` 0 row, across all packages and users.
     */
    @Override
    public List<ShortcutData2> getShortcutGroups() {
        final String _sql = "SELECT id, shortcut_id, time_stamp, package_name, user, flags FROM Shortcut WHERE type = 0";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndex(_cursor, "id");
            final int _cursorIndexOfShortcutId = CursorUtil.getColumnIndex(_cursor, "shortcut_id");
            final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndex(_cursor, "time_stamp");
            final int _cursorIndexOfPackageName = CursorUtil.getColumnIndex(_cursor, "package_name");
            final int _cursorIndexOfUserId = CursorUtil.getColumnIndex(_cursor, "user");
            final int _cursorIndexOfFlags = CursorUtil.getColumnIndex(_cursor, "flags");
            final List<ShortcutData2> _result = new ArrayList<ShortcutData2>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final ShortcutData2 _item;
                final int _tmpId;
                _tmpId = _cursor.getInt(_cursorIndexOfId);
                final String _tmpShortcutId;
                _tmpShortcutId = _cursor.getString(_cursorIndexOfShortcutId);
                final long _tmpTimestamp;
                _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
                final String _tmpPackageName;
                _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
                final long _tmpUserId;
                _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
                final int _tmpFlags;
                _tmpFlags = _cursor.getInt(_cursorIndexOfFlags);
                _item = new ShortcutData2(_tmpId,_tmpShortcutId,_tmpTimestamp,_tmpPackageName,_tmpUserId,_tmpFlags);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
