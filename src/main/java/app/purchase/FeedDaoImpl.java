/*
 * Reads and writes two Room tables, Feed and ContextualProfile, through one RoomDatabase. Inserts
 * go through two insertion adapters, and the fixed deletes go through three shared statements, all
 * built once in the constructor. Each write runs between beginTransaction and endTransaction, and
 * setTransactionSuccessful is reached only when the write returns normally, so a failure rolls the
 * whole block back. Reads bind their arguments to a pooled RoomSQLiteQuery, map cursor columns by
 * name into Feed, ItemInfoId or ContextualProfile objects, and close the cursor and release the
 * query in finally. updateItem and updateItems wrap the inherited logic in the same transaction
 * pattern.
 */
package app.purchase;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import iteminfo.AppInfo;

import java.util.ArrayList;
import java.util.List;

public final class FeedDaoImpl extends FeedDao {
    /**
     * Database handle used by every method for statements, queries and transactions; the adapters
     * and shared statements are bound to it as well.
     */
    private final RoomDatabase database;
    /**
     * Writes one Feed, or each Feed of a list, as a single row; insertFeed and insertFeeds both
     * use it, so the same replace-on-conflict rule applies to both.
     */
    private final EntityInsertionAdapter<Feed> feedInsertionAdapter;
    private final EntityInsertionAdapter<ContextualProfile> profileInsertionAdapter;
    /**
     * Reusable compiled deletes; each caller acquires one, binds its arguments, runs it and
     * releases it so the next call can reuse it.
     */
    private final SharedSQLiteStatement deleteItemStatement;
    private final SharedSQLiteStatement deleteAllFeedStatement;
    private final SharedSQLiteStatement deleteProfileStatement;
    public FeedDaoImpl(RoomDatabase __db) {
        this.database = __db;
        this.feedInsertionAdapter = new EntityInsertionAdapter<Feed>(__db)  {

            @Override
            public String createQuery() {
                // With OR REPLACE, a new row that clashes on a unique or primary key replaces the
                // stored row instead of failing.
                return "INSERT OR REPLACE INTO `Feed` (`id`,`type`,`item_index`,`item_id`,`item_type`) VALUES (?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, Feed value) {
                SupportSQLiteStatement arg0;
                arg0 = statement;
                // Arguments are bound by 1-based position and must match the column order in the
                // INSERT text above: id, type, item_index, item_id, item_type.
                arg0.bindLong(1, value.getId());
                arg0.bindLong(2, value.getType());
                arg0.bindLong(3, value.getItemIndex());
                final ItemInfoId _tmpItemInfoId;
                _tmpItemInfoId = value.getItemInfoId();
                // A missing item reference is stored as NULL in both item_id and item_type, which
                // getFeedByType reads back as a null ItemInfoId.
                if (_tmpItemInfoId != null) {
                    arg0.bindLong(4, _tmpItemInfoId.getId());
                    arg0.bindLong(5, _tmpItemInfoId.getType());
                } else {
                    arg0.bindNull(4);
                    arg0.bindNull(5);
                }
            }
        };
        this.profileInsertionAdapter = new EntityInsertionAdapter<ContextualProfile>(__db)  {

            @Override
            public String createQuery() {
                // nullif(?, 0) turns a bound feed type of 0 into SQL NULL, so a profile with feed
                // type 0 is written with a NULL feed_type; any other value is stored as given.
                return "INSERT OR REPLACE INTO `ContextualProfile` (`feed_type`,`uuid`,`flags`,`creation_time`,`last_trigger_time`) VALUES (nullif(?, 0),?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement,
                    ContextualProfile value) {
                SupportSQLiteStatement arg0;
                arg0 = statement;
                arg0.bindLong(1, value.getFeedType());
                // A null uuid is bound as SQL NULL, because bindString is not used for null values
                // here.
                if (value.getUuid() == null) {
                    arg0.bindNull(2);
                } else {
                    arg0.bindString(2, value.getUuid());
                }
                arg0.bindLong(3, value.getFlags());
                arg0.bindLong(4, value.getCreationTime());
                arg0.bindLong(5, value.getLastTriggerTime());
            }
        };
        // Parameter 1 is the feed id and parameter 2 the type; deleteItemsByIdAndType binds them
        // in that order.
        this.deleteItemStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final StringBuilder builder;
                builder = new StringBuilder();
                builder.append("DELETE FROM Feed WHERE id = (");
                builder.append("?");
                builder.append(") AND type = (");
                builder.append("?");
                builder.append(")");
                return builder.toString();
            }
        };
        this.deleteAllFeedStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final StringBuilder builder;
                builder = new StringBuilder();
                builder.append("DELETE FROM Feed");
                return builder.toString();
            }
        };
        // Its single parameter is the uuid bound by deleteProfileByUuid.
        this.deleteProfileStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final StringBuilder builder;
                builder = new StringBuilder();
                builder.append("DELETE FROM ContextualProfile WHERE uuid = (");
                builder.append("?");
                builder.append(")");
                return builder.toString();
            }
        };
    }

    @Override
    public void deleteItemsByIdsAndType(List<Integer> itemIds, int type) {
        database.assertNotSuspendingTransaction();
        final StringBuilder stmtBuilder;
        stmtBuilder = StringUtil.newStringBuilder();
        stmtBuilder.append("DELETE FROM Feed WHERE id IN (");
        final int inputSize;
        inputSize = itemIds.size();
        // One placeholder is added per list element, so ids [4, 7] with type 2 give "DELETE FROM
        // Feed WHERE id IN (?,?) AND type = (?)", with 4 at index 1, 7 at index 2 and 2 at index
        // 3.
        StringUtil.appendPlaceholders(stmtBuilder, inputSize);
        stmtBuilder.append(") AND type = (");
        stmtBuilder.append("?");
        stmtBuilder.append(")");
        final String sql;
        sql = stmtBuilder.toString();
        final SupportSQLiteStatement stmt;
        // The SQL text depends on the list size, so this statement is compiled for each call
        // instead of being taken from a shared statement.
        stmt = database.compileStatement(sql);
        int _argIndex;
        _argIndex = 1;
        for (Integer _item : itemIds) {
            // A null element is bound as SQL NULL; in SQL, id IN (NULL) never matches, so that
            // element removes no row.
            if (_item == null) {
                stmt.bindNull(_argIndex);
            } else {
                stmt.bindLong(_argIndex, _item);
            }
            _argIndex++;
        }
        // The type parameter always follows the last id placeholder, so its index is the list size
        // plus one.
        _argIndex = 1 + inputSize;
        stmt.bindLong(_argIndex, type);
        database.beginTransaction();
        try {
            // setTransactionSuccessful is reached only if the delete returns normally.
            // endTransaction runs in the finally block on both paths.
            stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void deleteItemsByIdAndType(int itemId, int type) {
        database.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt;
        // The statement is acquired before the transaction starts; the finally block below returns
        // it even if the delete throws.
        _stmt = deleteItemStatement.acquire();
        _stmt.bindLong(1, itemId);
        _stmt.bindLong(2, type);
        database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            // Release comes after endTransaction, so the statement stays held until the
            // transaction has been committed or rolled back.
            deleteItemStatement.release(_stmt);
        }
    }

    @Override
    public void updateItem(int feedId, int type, AppInfo item) {
        database.beginTransaction();
        try {
            // The inherited update logic runs between beginTransaction and
            // endTransaction. An exception from it skips setTransactionSuccessful but still reaches
            // the finally block.
            super.updateItem(feedId, type, item);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public List<ItemInfoId> getItemsByIdAndType(int id, int type) {
        final String _sql;
        // item_id and item_type are aliased to id and type, so the column lookups below find the
        // stored item reference and not the Feed row's own id and type; rows come back in
        // item_index order.
        _sql = "SELECT item_id as id, item_type as type FROM Feed WHERE id = (?) AND type = (?) ORDER BY item_index";
        final RoomSQLiteQuery _statement;
        // The second argument is the number of bind parameters in the SQL, here 2 for id and type.
        _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex;
        _argIndex = 1;
        _statement.bindLong(_argIndex, id);
        _argIndex = 2;
        _statement.bindLong(_argIndex, type);
        database.assertNotSuspendingTransaction();
        final Cursor _cursor;
        _cursor = DBUtil.query(database, _statement, false, null);
        try {
            final int _cursorIndexOfId;
            _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfType;
            _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final List<ItemInfoId> _result;
            // The list is presized from the cursor's row count, so it does not grow while the rows
            // are copied in.
            _result = new ArrayList<ItemInfoId>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final ItemInfoId _item;
                final int _tmpId;
                _tmpId = _cursor.getInt(_cursorIndexOfId);
                final int _tmpType;
                _tmpType = _cursor.getInt(_cursorIndexOfType);
                _item = new ItemInfoId(_tmpId, _tmpType);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public void insertFeed(Feed feed) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            feedInsertionAdapter.insert(feed);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public List<ContextualProfile> getActiveProfiles() {
        final String _sql;
        // In SQLite, & binds tighter than !=, so this tests bit 0 of flags: flags 3 is returned
        // and flags 2 is not. The most recently triggered profile comes first.
        _sql = "SELECT * FROM ContextualProfile WHERE flags & 1 != 0 ORDER BY last_trigger_time DESC";
        final RoomSQLiteQuery _statement;
        _statement = RoomSQLiteQuery.acquire(_sql, 0);
        database.assertNotSuspendingTransaction();
        final Cursor _cursor;
        _cursor = DBUtil.query(database, _statement, false, null);
        try {
            final int _cursorIndexOfFeedType;
            _cursorIndexOfFeedType = CursorUtil.getColumnIndexOrThrow(_cursor, "feed_type");
            final int _cursorIndexOfUuid;
            _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
            final int _cursorIndexOfFlags;
            _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "flags");
            final int _cursorIndexOfCreationTime;
            _cursorIndexOfCreationTime = CursorUtil.getColumnIndexOrThrow(_cursor, "creation_time");
            final int _cursorIndexOfLastTriggerTime;
            _cursorIndexOfLastTriggerTime = CursorUtil.getColumnIndexOrThrow(_cursor, "last_trigger_time");
            final List<ContextualProfile> _result;
            _result = new ArrayList<ContextualProfile>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final ContextualProfile _item;
                final int _tmpFeedType;
                _tmpFeedType = _cursor.getInt(_cursorIndexOfFeedType);
                final String _tmpUuid;
                // getString is used for the uuid, so a NULL uuid column gives a null field in the
                // profile.
                _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
                final int _tmpFlags;
                _tmpFlags = _cursor.getInt(_cursorIndexOfFlags);
                final long _tmpCreationTime;
                _tmpCreationTime = _cursor.getLong(_cursorIndexOfCreationTime);
                final long _tmpLastTriggerTime;
                _tmpLastTriggerTime = _cursor.getLong(_cursorIndexOfLastTriggerTime);
                _item = new ContextualProfile(_tmpFeedType, _tmpUuid, _tmpFlags, _tmpCreationTime, _tmpLastTriggerTime);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public long insertProfile(ContextualProfile profile) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            long _result = profileInsertionAdapter.insertAndReturnId(profile);
            database.setTransactionSuccessful();
            return _result;
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public Feed[] getFeedByType(int type) {
        final String _sql;
        // Ordering by id, then item_index, keeps every row of one feed id together and in item
        // order; for example, ids 1 and 2 with two items each come back as 1/0, 1/1, 2/0, 2/1.
        _sql = "SELECT * FROM Feed WHERE type = (?) ORDER BY id, item_index";
        final RoomSQLiteQuery _statement;
        _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex;
        _argIndex = 1;
        _statement.bindLong(_argIndex, type);
        database.assertNotSuspendingTransaction();
        final Cursor _cursor;
        _cursor = DBUtil.query(database, _statement, false, null);
        try {
            final int _cursorIndexOfId;
            _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfType;
            _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfItemIndex;
            _cursorIndexOfItemIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "item_index");
            final int _cursorIndexOfItemInfoIdI;
            _cursorIndexOfItemInfoIdI = CursorUtil.getColumnIndexOrThrow(_cursor, "item_id");
            final int _cursorIndexOfItemInfoIdT;
            _cursorIndexOfItemInfoIdT = CursorUtil.getColumnIndexOrThrow(_cursor, "item_type");
            final Feed[] _result;
            // The array is sized from the row count, and _index fills it in cursor order, so every
            // slot is set once the loop ends.
            _result = new Feed[_cursor.getCount()];
            int _index;
            _index = 0;
            while (_cursor.moveToNext()) {
                final Feed _item;
                final int _tmpId;
                _tmpId = _cursor.getInt(_cursorIndexOfId);
                final int _tmpType;
                _tmpType = _cursor.getInt(_cursorIndexOfType);
                final int _tmpItemIndex;
                _tmpItemIndex = _cursor.getInt(_cursorIndexOfItemIndex);
                final ItemInfoId _tmpItemInfoId;
                // An ItemInfoId is built when either column is non-null; only when both are NULL
                // is the reference null, which mirrors how bind writes a null reference.
                if (!_cursor.isNull(_cursorIndexOfItemInfoIdI) || !_cursor.isNull(_cursorIndexOfItemInfoIdT)) {
                    final int _tmpId_1;
                    _tmpId_1 = _cursor.getInt(_cursorIndexOfItemInfoIdI);
                    final int _tmpType_1;
                    _tmpType_1 = _cursor.getInt(_cursorIndexOfItemInfoIdT);
                    _tmpItemInfoId = new ItemInfoId(_tmpId_1, _tmpType_1);
                } else {
                    _tmpItemInfoId = null;
                }
                // The constructor takes the item reference before the item index, the reverse of
                // the column order used by the insert.
                _item = new Feed(_tmpId, _tmpType, _tmpItemInfoId, _tmpItemIndex);
                _result[_index] = _item;
                _index ++;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<ContextualProfile> getAllProfiles() {
        final String _sql;
        _sql = "SELECT * FROM ContextualProfile";
        final RoomSQLiteQuery _statement;
        _statement = RoomSQLiteQuery.acquire(_sql, 0);
        database.assertNotSuspendingTransaction();
        final Cursor _cursor;
        _cursor = DBUtil.query(database, _statement, false, null);
        try {
            final int _cursorIndexOfFeedType;
            _cursorIndexOfFeedType = CursorUtil.getColumnIndexOrThrow(_cursor, "feed_type");
            final int _cursorIndexOfUuid;
            _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
            final int _cursorIndexOfFlags;
            _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "flags");
            final int _cursorIndexOfCreationTime;
            _cursorIndexOfCreationTime = CursorUtil.getColumnIndexOrThrow(_cursor, "creation_time");
            final int _cursorIndexOfLastTriggerTime;
            _cursorIndexOfLastTriggerTime = CursorUtil.getColumnIndexOrThrow(_cursor, "last_trigger_time");
            final List<ContextualProfile> _result;
            _result = new ArrayList<ContextualProfile>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final ContextualProfile _item;
                final int _tmpFeedType;
                _tmpFeedType = _cursor.getInt(_cursorIndexOfFeedType);
                final String _tmpUuid;
                _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
                final int _tmpFlags;
                _tmpFlags = _cursor.getInt(_cursorIndexOfFlags);
                final long _tmpCreationTime;
                _tmpCreationTime = _cursor.getLong(_cursorIndexOfCreationTime);
                final long _tmpLastTriggerTime;
                _tmpLastTriggerTime = _cursor.getLong(_cursorIndexOfLastTriggerTime);
                _item = new ContextualProfile(_tmpFeedType, _tmpUuid, _tmpFlags, _tmpCreationTime, _tmpLastTriggerTime);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public void deleteProfileByUuid(String uuid) {
        database.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt;
        _stmt = deleteProfileStatement.acquire();
        // For a null uuid, the WHERE clause becomes uuid = NULL, which is never true in SQL, so no
        // row is deleted.
        if (uuid == null) {
            _stmt.bindNull(1);
        } else {
            _stmt.bindString(1, uuid);
        }
        database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            deleteProfileStatement.release(_stmt);
        }
    }

    @Override
    public void deleteAllFeeds() {
        database.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt;
        _stmt = deleteAllFeedStatement.acquire();
        database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            deleteAllFeedStatement.release(_stmt);
        }
    }

    @Override
    public void insertFeeds(List<Feed> feeds) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            // The whole list is written between the same beginTransaction and
            // endTransaction calls. An exception partway through skips setTransactionSuccessful.
            feedInsertionAdapter.insert(feeds);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void updateItems(int feedId, int type, List<? extends AppInfo> items) {
        database.beginTransaction();
        try {
            super.updateItems(feedId, type, items);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public ContextualProfile getProfileByUuid(String uuid) {
        final String _sql;
        _sql = "SELECT * FROM ContextualProfile WHERE uuid = (?)";
        final RoomSQLiteQuery _statement;
        _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex;
        _argIndex = 1;
        // A null uuid is bound as NULL; uuid = NULL matches nothing, so the method then returns
        // null.
        if (uuid == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, uuid);
        }
        database.assertNotSuspendingTransaction();
        final Cursor _cursor;
        _cursor = DBUtil.query(database, _statement, false, null);
        try {
            final int _cursorIndexOfFeedType;
            _cursorIndexOfFeedType = CursorUtil.getColumnIndexOrThrow(_cursor, "feed_type");
            final int _cursorIndexOfUuid;
            _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
            final int _cursorIndexOfFlags;
            _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "flags");
            final int _cursorIndexOfCreationTime;
            _cursorIndexOfCreationTime = CursorUtil.getColumnIndexOrThrow(_cursor, "creation_time");
            final int _cursorIndexOfLastTriggerTime;
            _cursorIndexOfLastTriggerTime = CursorUtil.getColumnIndexOrThrow(_cursor, "last_trigger_time");
            final ContextualProfile _result;
            // Only the first matching row is read; if there is none, the method returns null
            // instead of throwing.
            if (_cursor.moveToFirst()) {
                final int _tmpFeedType;
                _tmpFeedType = _cursor.getInt(_cursorIndexOfFeedType);
                final String _tmpUuid;
                _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
                final int _tmpFlags;
                _tmpFlags = _cursor.getInt(_cursorIndexOfFlags);
                final long _tmpCreationTime;
                _tmpCreationTime = _cursor.getLong(_cursorIndexOfCreationTime);
                final long _tmpLastTriggerTime;
                _tmpLastTriggerTime = _cursor.getLong(_cursorIndexOfLastTriggerTime);
                _result = new ContextualProfile(_tmpFeedType, _tmpUuid, _tmpFlags, _tmpCreationTime, _tmpLastTriggerTime);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
