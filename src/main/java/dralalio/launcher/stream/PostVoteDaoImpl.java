/*
 * Persists posts and their vote options through Room. Two insert adapters bind entity fields into
 * INSERT OR REPLACE statements, and the write methods wrap each insert or delete in a transaction.
 * The read methods build a query, map each cursor row to an entity, then close the cursor and
 * release the pooled query. A vote option points to a post through its post column, which is what
 * loadPostsByPage filters on. removeStalePosts and loadPostsByIds both build their SQL with one
 * placeholder per list element.
 */
package dralalio.launcher.stream;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import androidx.room.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements PostStore over one RoomDatabase; both adapters are built once here and reused for
 * every insert.
 */
public final class PostVoteDaoImpl extends PostStore {
    private final RoomDatabase database;

    private final EntityInsertionAdapter<PostEntity> postInsertionAdapter;

    private final EntityInsertionAdapter<VoteOptionEntity> voteOptionInsertionAdapter;

    public PostVoteDaoImpl(RoomDatabase database) {
        this.database = database;
        postInsertionAdapter = new EntityInsertionAdapter<PostEntity>(database) {
            @Override
            public String createQuery() {
                // INSERT OR REPLACE deletes any row that conflicts on a unique key, such as an
                // existing id, and writes the new one, so saving a known post overwrites all seven
                // columns.
                return "INSERT OR REPLACE INTO `Post` (`id`,`title`,`type`,`timestamp`,`img_url`,`content`,`flags`) VALUES (?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, PostEntity value) {
                // Indices are 1-based and follow the column order in createQuery; each nullable
                // string field binds SQL NULL explicitly instead of a string.
                statement.bindLong(1, value.getId());
                if (value.getTitle() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.getTitle());
                }
                if (value.getType() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, value.getType());
                }
                statement.bindLong(4, value.getTimestamp());
                if (value.getImgUrl() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, value.getImgUrl());
                }
                if (value.getContent() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, value.getContent());
                }
                statement.bindLong(7, value.getFlags());
            }
        };
        this.voteOptionInsertionAdapter = new EntityInsertionAdapter<VoteOptionEntity>(database) {
            @Override
            public String createQuery() {
                // Same replace-on-conflict rule as for posts; postId fills the post column that
                // links an option to its post.
                return "INSERT OR REPLACE INTO `VoteOption` (`id`,`post`,`data`) VALUES (?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, VoteOptionEntity value) {
                statement.bindLong(1, value.getId());
                statement.bindLong(2, value.getPostId());
                if (value.getData() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, value.getData());
                }
            }
        };
    }

    @Override
    public void savePost(final PostEntity post) {
        // Room check that rejects this blocking call on a thread that is inside a suspending
        // transaction.
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            postInsertionAdapter.insert(post);
            // Only this call makes endTransaction commit; if insert throws, it is skipped and
            // endTransaction rolls the write back.
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public List<VoteOptionEntity> loadPostsByPage(int postId) {
        // Selects vote options whose post column equals postId, not posts; the query comes from
        // Room's pool and must be released.
        final RoomSQLiteQuery statement =
                RoomSQLiteQuery.acquire("SELECT * FROM VoteOption WHERE post = ?", 1);
        statement.bindLong(1, postId);
        database.assertNotSuspendingTransaction();
        // false means the cursor is not copied into memory first, and null means no cancellation
        // signal.
        final Cursor cursor = DBUtil.query(database, statement, false, null);
        try {
            // Each lookup throws if the result lacks the column, so a schema mismatch fails before
            // any row is read.
            final int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
            final int postIndex = CursorUtil.getColumnIndexOrThrow(cursor, "post");
            final int dataIndex = CursorUtil.getColumnIndexOrThrow(cursor, "data");
            // Sized to the row count; no matching rows gives an empty list, never null.
            final List<VoteOptionEntity> result = new ArrayList<VoteOptionEntity>(cursor.getCount());
            VoteOptionEntity item;
            while (cursor.moveToNext()) {
                final int _tmpId;
                _tmpId = cursor.getInt(idIndex);
                final int _tmpPostId;
                _tmpPostId = cursor.getInt(postIndex);
                final String _tmpData;
                _tmpData = cursor.getString(dataIndex);
                item = new VoteOptionEntity(_tmpId, _tmpPostId, _tmpData);
                result.add(item);
            }
            return result;
        } finally {
            // Runs on success and on exception, so the cursor is closed and the query goes back to
            // the pool either way.
            cursor.close();
            statement.release();
        }
    }

    @Override
    public void removeStalePosts(List<Integer> postIdsToKeep) {
        database.assertNotSuspendingTransaction();
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        // One placeholder per id is appended: three ids give DELETE FROM Post WHERE id NOT
        // IN(?,?,?).
        _stringBuilder.append("DELETE FROM Post WHERE id NOT IN(");
        final int _inputSize = postIdsToKeep.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final SupportSQLiteStatement _stmt = database.compileStatement(_sql);
        int _argIndex = 1;
        for (Integer _item : postIdsToKeep) {
            // A null entry binds SQL NULL; under SQL rules NOT IN is then unknown for every id not
            // in the list, so those rows are not deleted.
            if (_item == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindLong(_argIndex, _item);
            }
            _argIndex++;
        }
        // The ids are bound before the transaction starts; only the delete itself runs inside it.
        database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void updatePostSummaries(List<VoteOptionEntity> entries) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            // The whole list is inserted in one transaction, so either every entry is written or,
            // on an exception, none are.
            voteOptionInsertionAdapter.insert(entries);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public List<PostEntity> loadPostsByIds(List<Integer> entryIds) {
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("SELECT ");
        _stringBuilder.append("*");
        // Placeholders again match the list size: ids [4, 7] give SELECT * FROM Post WHERE id
        // IN(?,?).
        _stringBuilder.append(" FROM Post WHERE id IN(");
        final int _inputSize = entryIds.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        // One bind argument per id; acquire sizes the pooled query to that count.
        final int _argCount = 0 + _inputSize;
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        for (Integer _item : entryIds) {
            if (_item == null) {
                _statement.bindNull(_argIndex);
            } else {
                _statement.bindLong(_argIndex, _item);
            }
            _argIndex++;
        }
        database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
            final int idIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int titleIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
            final int typeIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int timestampIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
            final int imgUrlIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "img_url");
            final int contentIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
            final int flagsIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "flags");
            // There is no ORDER BY, so rows come back in SQLite's order, not the order of
            // entryIds, and ids with no stored post are simply absent.
            final List<PostEntity> _result =
                    new ArrayList<PostEntity>(_cursor.getCount());
            PostEntity _item;
            while (_cursor.moveToNext()) {
                final int _tmpId;
                _tmpId = _cursor.getInt(idIndex);
                final String _tmpTitle;
                _tmpTitle = _cursor.getString(titleIndex);
                final String _tmpType;
                _tmpType = _cursor.getString(typeIndex);
                final long _tmpTimestamp;
                _tmpTimestamp = _cursor.getLong(timestampIndex);
                final String _tmpImgUrl;
                _tmpImgUrl = _cursor.getString(imgUrlIndex);
                final String _tmpContent;
                _tmpContent = _cursor.getString(contentIndex);
                final int _tmpFlags;
                _tmpFlags = _cursor.getInt(flagsIndex);
                _item = new PostEntity(_tmpId, _tmpTitle, _tmpType, _tmpTimestamp, _tmpImgUrl, _tmpContent, _tmpFlags);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
