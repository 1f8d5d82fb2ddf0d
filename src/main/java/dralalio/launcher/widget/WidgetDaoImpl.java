/*
 * Stores and reads rows of the Widget table through Room, as IconCategory values. The constructor
 * builds one insert adapter, one update adapter and five shared statements, all tied to the same
 * database. Each write method binds its arguments, runs its statement inside a transaction and
 * then hands its shared statement back. Reads acquire a RoomSQLiteQuery, walk the cursor into an
 * array or single value, and close both in a finally block. Getter order in the bind methods and
 * constructor argument order in getEntries must stay matched to the column order, or values land
 * in the wrong fields.
 */
package dralalio.launcher.widget;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

/**
 * Every write pairs beginTransaction with endTransaction in try/finally, and
 * setTransactionSuccessful runs only after the statement has succeeded.
 */
public final class WidgetDaoImpl implements EntryRegistry {
  /**
   * Every adapter and statement below is created against this database, so their writes all go
   * through its transactions.
   */
  private final RoomDatabase __db;

  /**
   * Used only by addEntry.
   */
  private final EntityInsertionAdapter<IconCategory> __insertionAdapterOfWidgetRecord;

  /**
   * Used only by removeEntry, which overwrites the matching row rather than deleting it.
   */
  private final EntityDeletionOrUpdateAdapter<IconCategory> __updateAdapterOfWidgetRecord;

  /**
   * Runs the width and height UPDATE for moveRange; compiled once and reused, so each acquire must
   * be paired with a release.
   */
  private final SharedSQLiteStatement __preparedStmtOfResize;

  /**
   * Runs the flags UPDATE for resize.
   */
  private final SharedSQLiteStatement __preparedStmtOfReplace;

  /**
   * Runs the alignment UPDATE for swapEntries.
   */
  private final SharedSQLiteStatement __preparedStmtOfRearrange;

  /**
   * Runs the single-row DELETE for selectIndex.
   */
  private final SharedSQLiteStatement __preparedStmtOfRemove;

  /**
   * Runs the whole-table DELETE for flush.
   */
  private final SharedSQLiteStatement __preparedStmtOfRemoveAll;

  public WidgetDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfWidgetRecord = new EntityInsertionAdapter<IconCategory>(__db) {
      @Override
      public String createQuery() {
        // nullif stores an id of 0 as NULL, and for an integer primary key SQLite then picks a new
        // id. OR ABORT makes a constraint clash throw and undo just this statement.
        return "INSERT OR ABORT INTO `Widget` (`id`,`package_name`,`class_name`,`user`,`time_stamp`,`widget_id`,`label`,`normalized_label`,`width`,`height`,`alignment`,`flags`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, IconCategory value) {
        // Index numbers follow the column list in the query: getScreenId fills widget_id,
        // getDescription normalized_label, getSizePercent width, getCellHeight height, getCellX
        // alignment and getCellY flags.
        stmt.bindLong(1, value.getWidgetId());
        // Nullable strings go through bindNull, because Android's bindString rejects a null value.
        if (value.getPackageName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getPackageName());
        }
        if (value.getClassName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getClassName());
        }
        stmt.bindLong(4, value.getProfileId());
        stmt.bindLong(5, value.getTimestamp());
        stmt.bindLong(6, value.getScreenId());
        if (value.getLabel() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getLabel());
        }
        if (value.getDescription() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getDescription());
        }
        stmt.bindLong(9, value.getSizePercent());
        stmt.bindLong(10, value.getCellHeight());
        stmt.bindLong(11, value.getCellX());
        stmt.bindLong(12, value.getCellY());
      }
    };
    this.__updateAdapterOfWidgetRecord = new EntityDeletionOrUpdateAdapter<IconCategory>(__db) {
      @Override
      public String createQuery() {
        // The id column is both set and matched from getWidgetId, so this update never changes a
        // row's id.
        return "UPDATE OR ABORT `Widget` SET `id` = ?,`package_name` = ?,`class_name` = ?,`user` = ?,`time_stamp` = ?,`widget_id` = ?,`label` = ?,`normalized_label` = ?,`width` = ?,`height` = ?,`alignment` = ?,`flags` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, IconCategory value) {
        stmt.bindLong(1, value.getWidgetId());
        if (value.getPackageName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getPackageName());
        }
        if (value.getClassName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getClassName());
        }
        stmt.bindLong(4, value.getProfileId());
        stmt.bindLong(5, value.getTimestamp());
        stmt.bindLong(6, value.getScreenId());
        if (value.getLabel() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getLabel());
        }
        if (value.getDescription() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getDescription());
        }
        stmt.bindLong(9, value.getSizePercent());
        stmt.bindLong(10, value.getCellHeight());
        stmt.bindLong(11, value.getCellX());
        stmt.bindLong(12, value.getCellY());
        // Binds the WHERE id. If no row has this id, nothing changes and no error is raised.
        stmt.bindLong(13, value.getWidgetId());
      }
    };
    this.__preparedStmtOfResize = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE Widget SET width = (?), height = (?) WHERE id = (?)";
        return _query;
      }
    };
    this.__preparedStmtOfReplace = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE Widget SET flags = (?) WHERE id = (?)";
        return _query;
      }
    };
    this.__preparedStmtOfRearrange = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE Widget SET alignment = (?) WHERE id = (?)";
        return _query;
      }
    };
    this.__preparedStmtOfRemove = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Widget WHERE id = (?)";
        return _query;
      }
    };
    this.__preparedStmtOfRemoveAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Widget ";
        return _query;
      }
    };
  }

  @Override
  public void addEntry(final IconCategory widget) {
    // Room's guard against running this blocking call from inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // If the insert throws, setTransactionSuccessful is skipped and the finally block still runs.
      __insertionAdapterOfWidgetRecord.insert(widget);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void resize(final int id, final int flags) {
    __db.assertNotSuspendingTransaction();
    // Writes the flags column, not the size. For example, resize(5, 2) sets flags = 2 on the row
    // with id 5.
    final SupportSQLiteStatement _stmt = __preparedStmtOfReplace.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, flags);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, id);
    // Arguments are bound before the transaction opens. The statement is released in finally so
    // the next caller can acquire it even after a failure.
    __db.beginTransaction();
    try {
      // The count of changed rows is discarded, so an unknown id passes silently.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfReplace.release(_stmt);
    }
  }

  @Override
  public void removeEntry(final IconCategory widget) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Every column of the row whose id matches widget.getWidgetId() is overwritten from widget,
      // and the row stays in the table.
      __updateAdapterOfWidgetRecord.handle(widget);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void moveRange(final int id, final int width, final int height) {
    __db.assertNotSuspendingTransaction();
    // moveRange(5, 200, 100) sets width = 200 and height = 100 on the row with id 5.
    final SupportSQLiteStatement _stmt = __preparedStmtOfResize.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, width);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, height);
    _argIndex = 3;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfResize.release(_stmt);
    }
  }

  @Override
  public void swapEntries(final int index, final int id) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfRearrange.acquire();
    int _argIndex = 1;
    // The id parameter fills the alignment value and index picks the row. For example,
    // swapEntries(4, 9) sets alignment = 9 on the row whose id is 4.
    _stmt.bindLong(_argIndex, id);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, index);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfRearrange.release(_stmt);
    }
  }

  @Override
  public void selectIndex(final int widgetId) {
    __db.assertNotSuspendingTransaction();
    // Deletes the row whose id equals widgetId; an unknown id deletes nothing.
    final SupportSQLiteStatement _stmt = __preparedStmtOfRemove.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, widgetId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfRemove.release(_stmt);
    }
  }

  @Override
  public void flush() {
    __db.assertNotSuspendingTransaction();
    // Removes every row of the table in one statement.
    final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfRemoveAll.release(_stmt);
    }
  }

  @Override
  public IconCategory[] getEntries() {
    final String _sql = "SELECT * FROM Widget";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // false skips copying the cursor into memory, and null passes no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Each lookup throws if the column is absent, so a renamed column fails here before any row
      // is read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "package_name");
      final int _cursorIndexOfClassName = CursorUtil.getColumnIndexOrThrow(_cursor, "class_name");
      final int _cursorIndexOfUser = CursorUtil.getColumnIndexOrThrow(_cursor, "user");
      final int _cursorIndexOfTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "time_stamp");
      final int _cursorIndexOfWidgetId = CursorUtil.getColumnIndexOrThrow(_cursor, "widget_id");
      final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "label");
      final int _cursorIndexOfNormalizedLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "normalized_label");
      final int _cursorIndexOfWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "width");
      final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
      final int _cursorIndexOfAlignment = CursorUtil.getColumnIndexOrThrow(_cursor, "alignment");
      final int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "flags");
      // Sized from the row count, so an empty table gives an empty array and the loop fills every
      // slot.
      final IconCategory[] _result = new IconCategory[_cursor.getCount()];
      int _index = 0;
      while(_cursor.moveToNext()) {
        final int _tmpWidgetId;
        _tmpWidgetId = _cursor.getInt(_cursorIndexOfId);
        final String _tmpPackageName;
        _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
        final String _tmpComponentName;
        _tmpComponentName = _cursor.getString(_cursorIndexOfClassName);
        final long _tmpProfileId;
        _tmpProfileId = _cursor.getLong(_cursorIndexOfUser);
        final long _tmpTimestamp;
        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimeStamp);
        final int _tmpScreenId;
        // The widget_id column goes back into the screen-id field it was written from.
        _tmpScreenId = _cursor.getInt(_cursorIndexOfWidgetId);
        final String _tmpLabel;
        _tmpLabel = _cursor.getString(_cursorIndexOfLabel);
        final String _tmpDescription;
        _tmpDescription = _cursor.getString(_cursorIndexOfNormalizedLabel);
        final int _tmpSizePercent;
        _tmpSizePercent = _cursor.getInt(_cursorIndexOfWidth);
        final int _tmpCellHeight;
        _tmpCellHeight = _cursor.getInt(_cursorIndexOfHeight);
        final int _tmpCellX;
        _tmpCellX = _cursor.getInt(_cursorIndexOfAlignment);
        final int _tmpCellY;
        _tmpCellY = _cursor.getInt(_cursorIndexOfFlags);
        IconCategory _item;
        // Argument order mirrors the insert binding, so each value returns to the property it was
        // stored from.
        _item = new IconCategory(_tmpWidgetId,_tmpPackageName,_tmpComponentName,_tmpProfileId,_tmpTimestamp,_tmpScreenId,_tmpLabel,_tmpDescription,_tmpSizePercent,_tmpCellHeight,_tmpCellX,_tmpCellY);
        _result[_index] = _item;
        _index ++;
      }
      return _result;
    } finally {
      // The cursor is closed and the query released back to Room's pool even when a column lookup
      // throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Integer findIndexById(final long timestamp) {
    final String _sql = "SELECT id FROM Widget WHERE time_stamp = (?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, timestamp);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final Integer _result;
      // Only the first matching row is read. With no ORDER BY, the id returned when several rows
      // share a timestamp is not fixed. No match gives null.
      if (_cursor.moveToFirst()) {
        final Integer _tmp;
        // A NULL id also comes back as null rather than 0.
        if (_cursor.isNull(0)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(0);
        }
        _result = _tmp;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int[] getRangesFor(final String packageName, final long profileId) {
    final String _sql = "SELECT id FROM Widget WHERE package_name = (?) AND user = (?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // In SQL, comparing against a bound NULL is never true. So a null packageName matches no rows
    // and yields an empty array.
    if (packageName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, packageName);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, profileId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Sized from the row count, so the array holds exactly the matching ids.
      final int[] _result = new int[_cursor.getCount()];
      int _index = 0;
      while(_cursor.moveToNext()) {
        final int _tmp;
        _tmp = _cursor.getInt(0);
        _result[_index] = _tmp;
        _index ++;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
