package app.purchase;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access for the Feed and ContextualProfile tables. The column names written into each SQL
 * string here must match those the cursor lookups ask for, or getColumnIndexOrThrow is handed a
 * missing name.
 */
public final class FeedDaoImpl extends FeedDao {
    private final RoomDatabase database;
    private final EntityInsertionAdapter<Feed> feedInsertionAdapter;
    private final EntityInsertionAdapter<ContextualProfile> profileInsertionAdapter;
    private final SharedSQLiteStatement deleteItemStatement;
    private final SharedSQLiteStatement deleteAllFeedStatement;
    private final SharedSQLiteStatement deleteProfileStatement;
    public FeedDaoImpl(RoomDatabase __db) {
        this.database = __db;
        this.feedInsertionAdapter = new EntityInsertionAdapter<Feed>(__db)  {

            @Override
            public String lEqOrZm4w7MdDH() {
                // OR REPLACE means a row that clashes on a unique key is deleted and this one
                // written in its place, so re-inserting an existing feed entry overwrites it.
                return "INSERT OR REPLACE INTO `Feed` (`id`,`type`,`item_index`,`item_id`,`item_type`) VALUES (?,?,?,?,?)";
            }

            @Override
            public void bind(SqlStatement statement, Feed value) {
                SqlStatement arg0;
                arg0 = statement;
                // Parameter indexes follow the column order of the INSERT above: 1 id, 2 type, 3
                // item_index, 4 item_id, 5 item_type.
                arg0.bindLong(1, value.getId());
                arg0.bindLong(2, value.getType());
                arg0.bindLong(3, value.getItemIndex());
                final ItemInfoId _tmpItemInfoId;
                _tmpItemInfoId = value.getItemInfoId();
                if (_tmpItemInfoId != null) {
                    arg0.bindLong(4, _tmpItemInfoId.getId());
                    arg0.bindLong(5, _tmpItemInfoId.getType());
                } else {
                    // A null ItemInfoId is stored as NULL in both item columns. getFeedByType
                    // turns it back into null only when both columns are NULL.
                    arg0.bindNull(4);
                    arg0.bindNull(5);
                }
            }
        };
        this.profileInsertionAdapter = new EntityInsertionAdapter<ContextualProfile>(__db)  {

            @Override
            public String lEqOrZm4w7MdDH() {
                // nullif(?, 0) stores a feed type of 0 as NULL in feed_type, so a profile written
                // with 0 does not read back as a stored 0.
                return "INSERT OR REPLACE INTO `ContextualProfile` (`feed_type`,`uuid`,`flags`,`creation_time`,`last_trigger_time`) VALUES (nullif(?, 0),?,?,?,?)";
            }

            @Override
            public void bind(SqlStatement statement,
                    ContextualProfile value) {
                SqlStatement arg0;
                arg0 = statement;
                arg0.bindLong(1, value.getFeedType());
                // A null uuid is bound as SQL NULL rather than as a string.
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
        this.deleteItemStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String lEqOrZm4w7MdDH() {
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
            public String lEqOrZm4w7MdDH() {
                final StringBuilder builder;
                builder = new StringBuilder();
                builder.append("DELETE FROM Feed");
                return builder.toString();
            }
        };
        this.deleteProfileStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String lEqOrZm4w7MdDH() {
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
        // The statement is compiled fresh on each call instead of being held in a shared
        // statement, because the number of placeholders changes with the list size.
        database.FGgyjYGLenoiycNPPuLjVDQv();
        final StringBuilder stmtBuilder;
        stmtBuilder = SqlStringHelper.newStringBuilder();
        stmtBuilder.append("DELETE FROM Feed WHERE id IN (");
        final int inputSize;
        inputSize = itemIds.size();
        // One placeholder per id. For example, 3 ids give "id IN (?,?,?) AND type = (?)".
        SqlStringHelper.appendPlaceholders(stmtBuilder, inputSize);
        stmtBuilder.append(") AND type = (");
        stmtBuilder.append("?");
        stmtBuilder.append(")");
        final String sql;
        sql = stmtBuilder.toString();
        final SqlStatement stmt;
        stmt = database.compileStatement(sql);
        int _argIndex;
        _argIndex = 1;
        for (Integer _item : itemIds) {
            // A null id is bound as NULL. id IN (NULL) matches no row, so null entries delete
            // nothing.
            if (_item == null) {
                stmt.bindNull(_argIndex);
            } else {
                stmt.bindLong(_argIndex, _item);
            }
            _argIndex++;
        }
        // type always goes in the slot after the last id. With 3 ids it lands at index 4.
        _argIndex = 1 + inputSize;
        stmt.bindLong(_argIndex, type);
        database.E9QQvFN2PKV17s5tiuRT6qmz();
        try {
            // Gt76FR5SCPmkRTimN is reached only if the delete returns normally.
            // MQVc0Kk043NeXS15LRZx runs in the finally block on both paths.
            stmt.executeUpdateDelete();
            database.Gt76FR5SCPmkRTimN();
        } finally {
            database.MQVc0Kk043NeXS15LRZx();
        }
    }

    @Override
    public void deleteItemsByIdAndType(int itemId, int type) {
        database.FGgyjYGLenoiycNPPuLjVDQv();
        final SqlStatement _stmt;
        _stmt = deleteItemStatement.p0rFWOjWEkL();
        _stmt.bindLong(1, itemId);
        _stmt.bindLong(2, type);
        database.E9QQvFN2PKV17s5tiuRT6qmz();
        try {
            _stmt.executeUpdateDelete();
            database.Gt76FR5SCPmkRTimN();
        } finally {
            database.MQVc0Kk043NeXS15LRZx();
            // The shared statement is released in finally, so it is given back even when the
            // delete throws.
            deleteItemStatement.release(_stmt);
        }
    }

    @Override
    public void updateItem(int feedId, int type, AppInfo item) {
        database.E9QQvFN2PKV17s5tiuRT6qmz();
        try {
            // The inherited update logic runs between E9QQvFN2PKV17s5tiuRT6qmz and
            // MQVc0Kk043NeXS15LRZx. An exception from it skips Gt76FR5SCPmkRTimN but still reaches
            // the finally block.
            super.updateItem(feedId, type, item);
            database.Gt76FR5SCPmkRTimN();
        } finally {
            database.MQVc0Kk043NeXS15LRZx();
        }
    }

    @Override
    public List<ItemInfoId> getItemsByIdAndType(int id, int type) {
        final String _sql;
        // item_id and item_type are aliased to id and type, so the lookups below read the
        // referenced item's columns and not the Feed row's own id and type. The result keeps
        // item_index order.
        _sql = "SELECT item_id as id, item_type as type FROM Feed WHERE id = (?) AND type = (?) ORDER BY item_index";
        final RoomSQLiteQuery _statement;
        _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex;
        _argIndex = 1;
        _statement.bindLong(_argIndex, id);
        _argIndex = 2;
        _statement.bindLong(_argIndex, type);
        database.FGgyjYGLenoiycNPPuLjVDQv();
        final Cursor _cursor;
        _cursor = DbQueryHelper.query(database, _statement, false, null);
        try {
            final int _cursorIndexOfId;
            _cursorIndexOfId = CursorHelper.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfType;
            _cursorIndexOfType = CursorHelper.getColumnIndexOrThrow(_cursor, "type");
            final List<ItemInfoId> _result;
            // The list is pre-sized from the row count. An empty result gives an empty list, never
            // null.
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
            // The cursor is closed and the query released in finally, so a mapping failure does
            // not leave either one held.
            _cursor.close();
            _statement.BUZ1x8g8P6863oHxcBkVXM();
        }
    }

    @Override
    public void insertFeed(Feed feed) {
        database.FGgyjYGLenoiycNPPuLjVDQv();
        database.E9QQvFN2PKV17s5tiuRT6qmz();
        try {
            feedInsertionAdapter.insert(feed);
            database.Gt76FR5SCPmkRTimN();
        } finally {
            database.MQVc0Kk043NeXS15LRZx();
        }
    }

    @Override
    public List<ContextualProfile> getActiveProfiles() {
        final String _sql;
        // Only profiles with bit 0 of flags set are returned, most recently triggered first. For
        // example, flags 3 is included and flags 2 is not.
        _sql = "SELECT * FROM ContextualProfile WHERE flags & 1 != 0 ORDER BY last_trigger_time DESC";
        final RoomSQLiteQuery _statement;
        _statement = RoomSQLiteQuery.acquire(_sql, 0);
        database.FGgyjYGLenoiycNPPuLjVDQv();
        final Cursor _cursor;
        _cursor = DbQueryHelper.query(database, _statement, false, null);
        try {
            final int _cursorIndexOfFeedType;
            _cursorIndexOfFeedType = CursorHelper.getColumnIndexOrThrow(_cursor, "feed_type");
            final int _cursorIndexOfUuid;
            _cursorIndexOfUuid = CursorHelper.getColumnIndexOrThrow(_cursor, "uuid");
            final int _cursorIndexOfFlags;
            _cursorIndexOfFlags = CursorHelper.getColumnIndexOrThrow(_cursor, "flags");
            final int _cursorIndexOfCreationTime;
            _cursorIndexOfCreationTime = CursorHelper.getColumnIndexOrThrow(_cursor, "creation_time");
            final int _cursorIndexOfLastTriggerTime;
            _cursorIndexOfLastTriggerTime = CursorHelper.getColumnIndexOrThrow(_cursor, "last_trigger_time");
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
            _statement.BUZ1x8g8P6863oHxcBkVXM();
        }
    }

    @Override
    public long insertProfile(ContextualProfile profile) {
        database.FGgyjYGLenoiycNPPuLjVDQv();
        database.E9QQvFN2PKV17s5tiuRT6qmz();
        try {
            // Returns the row id that insertAndReturnId reports for the written row.
            long _result = profileInsertionAdapter.insertAndReturnId(profile);
            database.Gt76FR5SCPmkRTimN();
            return _result;
        } finally {
            database.MQVc0Kk043NeXS15LRZx();
        }
    }

    @Override
    public Feed[] getFeedByType(int type) {
        final String _sql;
        // Ordering by id and then item_index keeps all rows of one feed together, in their stored
        // item order.
        _sql = "SELECT * FROM Feed WHERE type = (?) ORDER BY id, item_index";
        final RoomSQLiteQuery _statement;
        _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex;
        _argIndex = 1;
        _statement.bindLong(_argIndex, type);
        database.FGgyjYGLenoiycNPPuLjVDQv();
        final Cursor _cursor;
        _cursor = DbQueryHelper.query(database, _statement, false, null);
        try {
            final int _cursorIndexOfId;
            _cursorIndexOfId = CursorHelper.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfType;
            _cursorIndexOfType = CursorHelper.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfItemIndex;
            _cursorIndexOfItemIndex = CursorHelper.getColumnIndexOrThrow(_cursor, "item_index");
            final int _cursorIndexOfItemInfoIdI;
            _cursorIndexOfItemInfoIdI = CursorHelper.getColumnIndexOrThrow(_cursor, "item_id");
            final int _cursorIndexOfItemInfoIdT;
            _cursorIndexOfItemInfoIdT = CursorHelper.getColumnIndexOrThrow(_cursor, "item_type");
            final Feed[] _result;
            // The array length comes from getCount before iteration, and each row fills the next
            // slot in cursor order.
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
                // An ItemInfoId is built whenever either item column is non-NULL, so a row where
                // only one of the two is NULL still yields an object.
                if (!_cursor.isNull(_cursorIndexOfItemInfoIdI) || !_cursor.isNull(_cursorIndexOfItemInfoIdT)) {
                    final int _tmpId_1;
                    _tmpId_1 = _cursor.getInt(_cursorIndexOfItemInfoIdI);
                    final int _tmpType_1;
                    _tmpType_1 = _cursor.getInt(_cursorIndexOfItemInfoIdT);
                    _tmpItemInfoId = new ItemInfoId(_tmpId_1, _tmpType_1);
                } else {
                    _tmpItemInfoId = null;
                }
                // The Feed constructor takes itemInfoId before itemIndex. This differs from the
                // column order used in the INSERT.
                _item = new Feed(_tmpId, _tmpType, _tmpItemInfoId, _tmpItemIndex);
                _result[_index] = _item;
                _index ++;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.BUZ1x8g8P6863oHxcBkVXM();
        }
    }

    @Override
    public List<ContextualProfile> getAllProfiles() {
        final String _sql;
        // Unfiltered and unordered: every profile comes back in whatever order the query yields.
        _sql = "SELECT * FROM ContextualProfile";
        final RoomSQLiteQuery _statement;
        _statement = RoomSQLiteQuery.acquire(_sql, 0);
        database.FGgyjYGLenoiycNPPuLjVDQv();
        final Cursor _cursor;
        _cursor = DbQueryHelper.query(database, _statement, false, null);
        try {
            final int _cursorIndexOfFeedType;
            _cursorIndexOfFeedType = CursorHelper.getColumnIndexOrThrow(_cursor, "feed_type");
            final int _cursorIndexOfUuid;
            _cursorIndexOfUuid = CursorHelper.getColumnIndexOrThrow(_cursor, "uuid");
            final int _cursorIndexOfFlags;
            _cursorIndexOfFlags = CursorHelper.getColumnIndexOrThrow(_cursor, "flags");
            final int _cursorIndexOfCreationTime;
            _cursorIndexOfCreationTime = CursorHelper.getColumnIndexOrThrow(_cursor, "creation_time");
            final int _cursorIndexOfLastTriggerTime;
            _cursorIndexOfLastTriggerTime = CursorHelper.getColumnIndexOrThrow(_cursor, "last_trigger_time");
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
            _statement.BUZ1x8g8P6863oHxcBkVXM();
        }
    }

    @Override
    public void deleteProfileByUuid(String uuid) {
        database.FGgyjYGLenoiycNPPuLjVDQv();
        final SqlStatement _stmt;
        _stmt = deleteProfileStatement.p0rFWOjWEkL();
        // uuid = NULL is never true in SQL, so a null uuid deletes no row.
        if (uuid == null) {
            _stmt.bindNull(1);
        } else {
            _stmt.bindString(1, uuid);
        }
        database.E9QQvFN2PKV17s5tiuRT6qmz();
        try {
            _stmt.executeUpdateDelete();
            database.Gt76FR5SCPmkRTimN();
        } finally {
            database.MQVc0Kk043NeXS15LRZx();
            deleteProfileStatement.release(_stmt);
        }
    }

    @Override
    public void deleteAllFeeds() {
        database.FGgyjYGLenoiycNPPuLjVDQv();
        final SqlStatement _stmt;
        _stmt = deleteAllFeedStatement.p0rFWOjWEkL();
        database.E9QQvFN2PKV17s5tiuRT6qmz();
        try {
            _stmt.executeUpdateDelete();
            database.Gt76FR5SCPmkRTimN();
        } finally {
            database.MQVc0Kk043NeXS15LRZx();
            deleteAllFeedStatement.release(_stmt);
        }
    }

    @Override
    public void insertFeeds(List<Feed> feeds) {
        database.FGgyjYGLenoiycNPPuLjVDQv();
        database.E9QQvFN2PKV17s5tiuRT6qmz();
        try {
            // The whole list is written between the same E9QQvFN2PKV17s5tiuRT6qmz and
            // MQVc0Kk043NeXS15LRZx calls. An exception partway through skips Gt76FR5SCPmkRTimN.
            feedInsertionAdapter.MQVc0Kk043NeXS15LRZx(feeds);
            database.Gt76FR5SCPmkRTimN();
        } finally {
            database.MQVc0Kk043NeXS15LRZx();
        }
    }

    @Override
    public void updateItems(int feedId, int type, List<? extends AppInfo> items) {
        database.E9QQvFN2PKV17s5tiuRT6qmz();
        try {
            super.updateItems(feedId, type, items);
            database.Gt76FR5SCPmkRTimN();
        } finally {
            database.MQVc0Kk043NeXS15LRZx();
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
        // A null uuid matches no row, because uuid = NULL is never true, so the method returns
        // null.
        if (uuid == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, uuid);
        }
        database.FGgyjYGLenoiycNPPuLjVDQv();
        final Cursor _cursor;
        _cursor = DbQueryHelper.query(database, _statement, false, null);
        try {
            final int _cursorIndexOfFeedType;
            _cursorIndexOfFeedType = CursorHelper.getColumnIndexOrThrow(_cursor, "feed_type");
            final int _cursorIndexOfUuid;
            _cursorIndexOfUuid = CursorHelper.getColumnIndexOrThrow(_cursor, "uuid");
            final int _cursorIndexOfFlags;
            _cursorIndexOfFlags = CursorHelper.getColumnIndexOrThrow(_cursor, "flags");
            final int _cursorIndexOfCreationTime;
            _cursorIndexOfCreationTime = CursorHelper.getColumnIndexOrThrow(_cursor, "creation_time");
            final int _cursorIndexOfLastTriggerTime;
            _cursorIndexOfLastTriggerTime = CursorHelper.getColumnIndexOrThrow(_cursor, "last_trigger_time");
            final ContextualProfile _result;
            // Only the first matching row is read. If several rows share a uuid, the others are
            // ignored.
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
                // null signals that no profile has this uuid.
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.BUZ1x8g8P6863oHxcBkVXM();
        }
    }
}
