/*
 * Room data-access code that stores event rows in table Oc, each with a date, flags and an
 * optional item id/type pair, and reads them back. Writes either go through a prepared insert
 * adapter or acquire a shared compiled statement, bind it, run it inside a transaction and release
 * it in finally. Reads bind date bounds to a pooled RoomSQLiteQuery, walk the cursor and map each
 * row to Event or EventCount. Every method uses the one RoomDatabase given to the constructor, and
 * each one except replaceAll first checks that it is not running inside a suspending transaction.
 */
package app.purchase;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.List;

public final class EventDaoImpl implements EventDao {
  /**
   * Shared by all reads and writes; every write opens and ends its transaction on this database.
   */
  private final RoomDatabase database;

  /**
   * Used by insert; its OR FAIL clause makes a row that breaks a table constraint throw rather
   * than replace anything, which aborts the surrounding transaction.
   */
  private final EntityInsertionAdapter<Event> insertionAdapter;

  /**
   * Compiled statement reused by clearItem; each acquire must be matched by a release so the
   * statement can be handed out again.
   */
  private final SharedSQLiteStatement clearItemStatement;

  /**
   * Reused by deleteAll under the same acquire/release pairing.
   */
  private final SharedSQLiteStatement deleteAllStatement;

  /**
   * Builds the insert adapter and shared statements once, so later calls only bind values and
   * execute.
   */
  public EventDaoImpl(RoomDatabase __db) {
    this.database = __db;
    this.insertionAdapter = new EntityInsertionAdapter<Event>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR FAIL INTO `Oc` (`date`,`flags`,`item_id`,`item_type`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Event value) {
        // Placeholders are 1-based and follow the column order written in the INSERT text.
        stmt.bindLong(1, value.getDate());
        stmt.bindLong(2, value.getFlags());
        // A missing item pair is stored as NULL in both item columns, which the readers below turn
        // back into a null ItemInfoId.
        final ItemInfoId _tmpItemInfoId = value.getItemInfoId();
        if (_tmpItemInfoId != null) {
          stmt.bindLong(3, _tmpItemInfoId.getId());
          stmt.bindLong(4, _tmpItemInfoId.getType());
        } else {
          stmt.bindNull(3);
          stmt.bindNull(4);
        }
      }
    };
    new EntityInsertionAdapter<Event>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `Oc` (`date`,`flags`,`item_id`,`item_type`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Event value) {
        stmt.bindLong(1, value.getDate());
        stmt.bindLong(2, value.getFlags());
        final ItemInfoId _tmpItemInfoId = value.getItemInfoId();
        if (_tmpItemInfoId != null) {
          stmt.bindLong(3, _tmpItemInfoId.getId());
          stmt.bindLong(4, _tmpItemInfoId.getType());
        } else {
          stmt.bindNull(3);
          stmt.bindNull(4);
        }
      }
    };
    this.clearItemStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Sets item_id to 0 but keeps the row, so the event still counts in date-range queries
        // while no longer matching the given id; item_type is left unchanged.
        final String _query = "UPDATE Oc SET item_id = 0 WHERE item_id = (?) AND item_type = (?)";
        return _query;
      }
    };
    new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Oc WHERE date < (?)";
        return _query;
      }
    };
    this.deleteAllStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // No WHERE clause, so every event row is removed.
        final String _query = "DELETE FROM Oc ";
        return _query;
      }
    };
  }

  @Override
  public EventCount[] getTopItems(final long dateFrom, final long dateTo) {
    // Groups rows in the inclusive date range by item_id and keeps the 20 largest groups.
    // count(item_id) skips NULL ids, so a group of rows without an item scores 0. The other
    // columns from SELECT * come from one row of each group as SQLite picks it. Example: five
    // events for item 7 and two for item 3 give [item 7 with count 5, item 3 with count 2].
    final String _sql = "SELECT *, count(item_id) AS count FROM Oc WHERE date BETWEEN (?) AND (?) GROUP BY item_id ORDER BY count DESC LIMIT 20";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, dateFrom);
    _argIndex = 2;
    _statement.bindLong(_argIndex, dateTo);
    // Room guard against running this blocking query inside a suspending transaction on the same
    // thread.
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "flags");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "item_id");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "item_type");
      final int _cursorIndexOfCount = CursorUtil.getColumnIndexOrThrow(_cursor, "count");
      // Sized from the cursor's row count so the loop fills every slot exactly once, with _index
      // pointing at the next free slot.
      final EventCount[] _result = new EventCount[_cursor.getCount()];
      int _index = 0;
      while(_cursor.moveToNext()) {
        final EventCount _item;
        final int _tmpCount;
        _tmpCount = _cursor.getInt(_cursorIndexOfCount);
        final Event _tmpEvent;
        // The embedded Event is null only when all four columns are NULL; if only some are NULL,
        // the NULL date or flags values are read as 0.
        if(!(_cursor.isNull(_cursorIndexOfDate) && _cursor.isNull(_cursorIndexOfFlags) && _cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfType))) {
          final long _tmpDate;
          _tmpDate = _cursor.getLong(_cursorIndexOfDate);
          final long _tmpFlags;
          _tmpFlags = _cursor.getLong(_cursorIndexOfFlags);
          final ItemInfoId _tmpItemInfoId;
          // ItemInfoId is null only when both item columns are NULL; if just one is NULL, that
          // part is read as 0 in the new pair.
          if (!(_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfType))) {
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final int _tmpType;
            _tmpType = _cursor.getInt(_cursorIndexOfType);
            _tmpItemInfoId = new ItemInfoId(_tmpId, _tmpType);
          }  else  {
            _tmpItemInfoId = null;
          }
          _tmpEvent = new Event(_tmpDate, _tmpItemInfoId, _tmpFlags);
        }  else  {
          _tmpEvent = null;
        }
        _item = new EventCount(_tmpEvent, _tmpCount);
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
  public void replaceAll(final List<ItemInfoId> ids) {
    // Runs the interface's default replaceAll inside one transaction, so all of its steps commit
    // together or all roll back if any of them throws.
    database.beginTransaction();
    try {
      EventDao.super.replaceAll(ids);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void clearItem( int id, int type) {
    database.assertNotSuspendingTransaction();
    // Arguments are bound before the transaction opens; id and type together select the rows whose
    // item_id is cleared.
    final SupportSQLiteStatement _stmt = clearItemStatement.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, id);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, type);
    // If the update throws, setTransactionSuccessful is skipped and endTransaction rolls the
    // change back.
    database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      // Releasing after endTransaction, inside finally, returns the statement even when the update
      // failed.
      clearItemStatement.release(_stmt);
    }
  }

  @Override
  public int countBetween(final long dateFrom, final long dateTo) {
    // BETWEEN includes both bounds: with bounds 100 and 200, dates 100 and 200 are both counted.
    // count(*) always yields one row, so a range with no matches returns 0.
    final String _sql = "SELECT count(*) FROM Oc WHERE date BETWEEN (?) AND (?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, dateFrom);
    _argIndex = 2;
    _statement.bindLong(_argIndex, dateTo);
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _result;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      }  else  {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void insert(final Event event) {
    database.assertNotSuspendingTransaction();
    // The single insert is wrapped in a transaction so that a failed OR FAIL insert is rolled back
    // and the exception reaches the caller.
    database.beginTransaction();
    try {
      insertionAdapter.insert(event);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    database.assertNotSuspendingTransaction();
    // The statement takes no arguments, so it runs as soon as it is acquired.
    final SupportSQLiteStatement _stmt = deleteAllStatement.acquire();
    database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      deleteAllStatement.release(_stmt);
    }
  }

  @Override
  public long getMinDate() {
    // min over an empty table still returns one row holding NULL, which getLong reads as 0, so
    // callers get 0 both for an empty table and for a true minimum date of 0.
    final String _sql = "SELECT min(date) FROM Oc";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final long _result;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getLong(0);
      }  else  {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Event getEarliestBetween(final long dateFrom, final long dateTo) {
    // Ascending order with LIMIT 1 picks the oldest row in the inclusive range; the method returns
    // null when nothing matches. Among rows with the same date, SQLite decides which one comes
    // first.
    final String _sql = "SELECT * FROM Oc WHERE date BETWEEN (?) AND (?) ORDER BY date ASC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, dateFrom);
    _argIndex = 2;
    _statement.bindLong(_argIndex, dateTo);
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "flags");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "item_id");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "item_type");
      final Event _result;
      // moveToFirst is false only when no row lies in the range, which gives the null result.
      if(_cursor.moveToFirst()) {
        final long _tmpDate;
        _tmpDate = _cursor.getLong(_cursorIndexOfDate);
        final long _tmpFlags;
        _tmpFlags = _cursor.getLong(_cursorIndexOfFlags);
        final ItemInfoId _tmpItemInfoId;
        if (!(_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfType))) {
          final int _tmpId;
          _tmpId = _cursor.getInt(_cursorIndexOfId);
          final int _tmpType;
          _tmpType = _cursor.getInt(_cursorIndexOfType);
          _tmpItemInfoId = new ItemInfoId(_tmpId, _tmpType);
        } else {
          _tmpItemInfoId = null;
        }
        _result = new Event(_tmpDate, _tmpItemInfoId, _tmpFlags);
      }  else  {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Event getLatestBetween(final long dateFrom, final long dateTo) {
    // Same as getEarliestBetween but in descending order, so it returns the newest row in the
    // inclusive range, or null when nothing matches.
    final String _sql = "SELECT * FROM Oc WHERE date BETWEEN (?) AND (?) ORDER BY date DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, dateFrom);
    _argIndex = 2;
    _statement.bindLong(_argIndex, dateTo);
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "flags");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "item_id");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "item_type");
      final Event _result;
      // moveToFirst is false only when no row lies in the range, which gives the null result.
      if(_cursor.moveToFirst()) {
        final long _tmpDate;
        _tmpDate = _cursor.getLong(_cursorIndexOfDate);
        final long _tmpFlags;
        _tmpFlags = _cursor.getLong(_cursorIndexOfFlags);
        final ItemInfoId _tmpItemInfoId;
        if (!(_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfType))) {
          final int _tmpId;
          _tmpId = _cursor.getInt(_cursorIndexOfId);
          final int _tmpType;
          _tmpType = _cursor.getInt(_cursorIndexOfType);
          _tmpItemInfoId = new ItemInfoId(_tmpId, _tmpType);
        } else {
          _tmpItemInfoId = null;
        }
        _result = new Event(_tmpDate, _tmpItemInfoId, _tmpFlags);
      }  else  {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Event[] getBetween(final long dateFrom, final long dateTo) {
    // Returns every row in the inclusive range, oldest first; an empty range gives an empty array,
    // never null.
    final String _sql = "SELECT * FROM Oc WHERE date BETWEEN (?) AND (?) ORDER BY date ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, dateFrom);
    _argIndex = 2;
    _statement.bindLong(_argIndex, dateTo);
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "flags");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "item_id");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "item_type");
      // Sized from the row count so that each moveToNext step fills the next slot and the array
      // has no trailing nulls.
      final Event[] _result = new Event[_cursor.getCount()];
      int _index = 0;
      while(_cursor.moveToNext()) {
        final Event _item;
        final long _tmpDate;
        _tmpDate = _cursor.getLong(_cursorIndexOfDate);
        final long _tmpFlags;
        _tmpFlags = _cursor.getLong(_cursorIndexOfFlags);
        final ItemInfoId _tmpItemInfoId;
        // Both item columns must be NULL for the event's ItemInfoId to be null, matching how
        // insert writes a missing pair.
        if (!(_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfType))) {
          final int _tmpId;
          _tmpId = _cursor.getInt(_cursorIndexOfId);
          final int _tmpType;
          _tmpType = _cursor.getInt(_cursorIndexOfType);
          _tmpItemInfoId = new ItemInfoId(_tmpId, _tmpType);
        } else {
          _tmpItemInfoId = null;
        }
        _item = new Event(_tmpDate, _tmpItemInfoId, _tmpFlags);
        _result[_index] = _item;
        _index ++;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
