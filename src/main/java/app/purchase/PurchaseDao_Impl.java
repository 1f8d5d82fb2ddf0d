/*
 * Stores and reads purchase entitlements in the Purchase table through a Room database. The
 * constructor builds one insert adapter and seven reusable UPDATE statements, all on the same
 * database. Each write method checks it is not inside a suspending transaction, binds its
 * arguments, runs in its own transaction and returns its statement in a finally block. Reads map
 * each row's six columns into a PurchaseEntitlement, either once for getAll or repeatedly through
 * a LiveData that re-queries whenever the Purchase table is invalidated.
 */
package app.purchase;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class PurchaseDao_Impl extends PurchaseDao {
  /**
   * Shared by every statement and query below, and all transactions and invalidation tracking go
   * through it.
   */
  private final androidx.room.RoomDatabase database;

  /**
   * Writes whole entities; its six placeholders follow the column order of the INSERT, so bind
   * must fill indexes 1 to 6 in that same order.
   */
  private final androidx.room.EntityInsertionAdapter<PurchaseEntitlement> insertionAdapter;

  /**
   * Each SharedSQLiteStatement caches one compiled UPDATE for reuse; a method acquires it, binds
   * fresh arguments and must release it afterwards, or the next caller gets a newly compiled copy
   * instead of the cached one.
   */
  private final androidx.room.SharedSQLiteStatement updateJwtStatement;

  private final androidx.room.SharedSQLiteStatement updateJwtBySkuStatement;

  private final androidx.room.SharedSQLiteStatement updateSkuStatement;

  private final androidx.room.SharedSQLiteStatement updateOrderIdStatement;

  private final androidx.room.SharedSQLiteStatement updatePurchaseTimeStatement;

  private final androidx.room.SharedSQLiteStatement updateFlagsStatement;

  private final androidx.room.SharedSQLiteStatement updateJwtAndFlagsStatement;

  public PurchaseDao_Impl(androidx.room.RoomDatabase database) {
    this.database = database;
    this.insertionAdapter = new androidx.room.EntityInsertionAdapter<PurchaseEntitlement>(database) {
      @Override
      public String createQuery() {
        // OR REPLACE means a row that clashes with an existing row on a unique or primary key
        // removes the old row and takes its place, so a list that repeats an entitlement keeps the
        // last copy rather than failing.
        return "INSERT OR REPLACE INTO `Purchase` (`purchase_token`,`sku`,`purchase_time`,`order_id`,`jwt`,`flags`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PurchaseEntitlement value) {
        // String fields bind SQL NULL when null because bindString does not accept null; the two
        // numeric fields are primitives and always bind a value.
        if (value.getToken() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getToken());
        }
        if (value.getSku() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getSku());
        }
        stmt.bindLong(3, value.getPurchaseTime());
        if (value.getOrderId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getOrderId());
        }
        if (value.getJwt() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getJwt());
        }
        stmt.bindLong(6, value.getFlags());
      }
    };
    this.updateJwtStatement = new androidx.room.SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        // Keyed on purchase_token, and a null token binds NULL, which never equals anything in
        // SQL, so the update then matches no row.
        final String _query = "UPDATE purchase SET jwt=? WHERE purchase_token = ?";
        return _query;
      }
    };
    this.updateJwtBySkuStatement = new androidx.room.SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        // Matches by sku instead of token, so every row sharing that sku receives the same jwt.
        final String _query = "UPDATE purchase SET jwt=? WHERE sku = ?";
        return _query;
      }
    };
    this.updateSkuStatement = new androidx.room.SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE purchase SET sku=? WHERE purchase_token = ?";
        return _query;
      }
    };
    this.updateOrderIdStatement = new androidx.room.SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE purchase SET order_id=? WHERE purchase_token = ?";
        return _query;
      }
    };
    this.updatePurchaseTimeStatement = new androidx.room.SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE purchase SET purchase_time=? WHERE purchase_token = ?";
        return _query;
      }
    };
    this.updateFlagsStatement = new androidx.room.SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE purchase SET flags=? WHERE purchase_token = ?";
        return _query;
      }
    };
    this.updateJwtAndFlagsStatement = new androidx.room.SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        // This statement has no WHERE clause, so it sets the same jwt and flags on every row in
        // the table.
        final String _query = "UPDATE purchase SET jwt=?, flags=?";
        return _query;
      }
    };
  }

  @Override
  public LiveData<List<PurchaseEntitlement>> getAllLive() {
    // The lowercase table name in the UPDATE statements and Purchase here refer to one table, as
    // SQLite table names ignore case.
    final String _sql = "SELECT * FROM Purchase";
    // Acquired once and kept for the life of the LiveData, because the callable below re-runs this
    // same query on each invalidation; zero means no bound arguments.
    final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, 0);
    // While the LiveData is observed, any committed write to Purchase, including this DAO's own
    // inserts and updates, triggers call() again and posts the fresh list; false means the query
    // is not wrapped in a transaction.
    return database.getInvalidationTracker().createLiveData(new String[]{"Purchase"}, false, new Callable<List<PurchaseEntitlement>>() {
      @Override
      public List<PurchaseEntitlement> call() {
        // false skips copying the result into an in-memory cursor, and null passes no cancellation
        // signal.
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          // Column indexes are looked up by name once before the loop and throw if a column is
          // missing, so a renamed column fails on the first read instead of returning wrong
          // fields.
          final int _cursorIndexOfToken = CursorUtil.getColumnIndexOrThrow(_cursor, "purchase_token");
          final int _cursorIndexOfSku = CursorUtil.getColumnIndexOrThrow(_cursor, "sku");
          final int _cursorIndexOfPurchaseTime = CursorUtil.getColumnIndexOrThrow(_cursor, "purchase_time");
          final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "order_id");
          final int _cursorIndexOfJwt = CursorUtil.getColumnIndexOrThrow(_cursor, "jwt");
          final int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "flags");
          // Sized from the row count so the list never has to grow, and an empty table yields an
          // empty list, not null.
          final List<PurchaseEntitlement> _result = new ArrayList<PurchaseEntitlement>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final PurchaseEntitlement _item;
            final String _tmpToken;
            _tmpToken = _cursor.getString(_cursorIndexOfToken);
            final String _tmpSku;
            _tmpSku = _cursor.getString(_cursorIndexOfSku);
            final long _tmpPurchaseTime;
            _tmpPurchaseTime = _cursor.getLong(_cursorIndexOfPurchaseTime);
            final String _tmpOrderId;
            _tmpOrderId = _cursor.getString(_cursorIndexOfOrderId);
            final String _tmpJwt;
            _tmpJwt = _cursor.getString(_cursorIndexOfJwt);
            final int _tmpFlags;
            _tmpFlags = _cursor.getInt(_cursorIndexOfFlags);
            // Constructor order is token, sku, purchase time, order id, jwt, flags, matching the
            // insert bindings; swapping two String arguments would still compile and mix fields
            // silently.
            _item = new PurchaseEntitlement(_tmpToken,_tmpSku,_tmpPurchaseTime,_tmpOrderId,_tmpJwt,_tmpFlags);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The pooled query returns to Room's pool only when this callable is garbage collected,
        // after the LiveData is no longer referenced.
        _statement.release();
      }
    });
  }

  @Override
  public List<PurchaseEntitlement> getAll() {
    final String _sql = "SELECT * FROM Purchase";
    final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, 0);
    // Throws if the calling thread is inside a suspending transaction, where this blocking read is
    // not allowed.
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _cursorIndexOfToken = CursorUtil.getColumnIndexOrThrow(_cursor, "purchase_token");
      final int _cursorIndexOfSku = CursorUtil.getColumnIndexOrThrow(_cursor, "sku");
      final int _cursorIndexOfPurchaseTime = CursorUtil.getColumnIndexOrThrow(_cursor, "purchase_time");
      final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "order_id");
      final int _cursorIndexOfJwt = CursorUtil.getColumnIndexOrThrow(_cursor, "jwt");
      final int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "flags");
      final List<PurchaseEntitlement> _result = new ArrayList<PurchaseEntitlement>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final PurchaseEntitlement _item;
        final String _tmpToken;
        _tmpToken = _cursor.getString(_cursorIndexOfToken);
        final String _tmpSku;
        _tmpSku = _cursor.getString(_cursorIndexOfSku);
        final long _tmpPurchaseTime;
        _tmpPurchaseTime = _cursor.getLong(_cursorIndexOfPurchaseTime);
        final String _tmpOrderId;
        _tmpOrderId = _cursor.getString(_cursorIndexOfOrderId);
        final String _tmpJwt;
        _tmpJwt = _cursor.getString(_cursorIndexOfJwt);
        final int _tmpFlags;
        _tmpFlags = _cursor.getInt(_cursorIndexOfFlags);
        _item = new PurchaseEntitlement(_tmpToken,_tmpSku,_tmpPurchaseTime,_tmpOrderId,_tmpJwt,_tmpFlags);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // Unlike the LiveData path, this one-shot query releases its pooled statement right after
      // reading.
      _statement.release();
    }
  }

  /**
   * Sets order_id on the row whose purchase_token equals token; the affected-row count is
   * discarded, so an unknown token changes nothing and reports nothing.
   */
  @Override
  public void updateOrderId(String token, String orderId) {
    database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = updateOrderIdStatement.acquire();
    // Argument 1 is the new value and argument 2 the key, in the order the placeholders appear in
    // the SQL.
    int _argIndex = 1;
    if (orderId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, orderId);
    }
    _argIndex = 2;
    if (token == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, token);
    }
    // The single UPDATE commits only after setTransactionSuccessful; if executeUpdateDelete
    // throws, endTransaction rolls it back.
    database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      // Release follows endTransaction in the same finally, so the cached statement goes back even
      // when the update fails.
      updateOrderIdStatement.release(_stmt);
    }
  }

  /**
   * Parameters arrive as token then newJwt but bind in reverse, new value first, because the SQL
   * sets jwt before naming the WHERE key.
   */
  @Override
  public void updateJwt(String token, String newJwt) {
    database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = updateJwtStatement.acquire();
    int i = 7 >> 1;
    int _argIndex = 1;
    if (newJwt == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, newJwt);
    }
    _argIndex = 2;
    if (token == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, token);
    }
    database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      updateJwtStatement.release(_stmt);
    }
  }

  /**
   * Changing a row's sku here moves it out of reach of later updateJwtBySku calls that use the old
   * sku.
   */
  @Override
  public void updateSku(String token, String newSku) {
    database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = updateSkuStatement.acquire();
    int _argIndex = 1;
    if (newSku == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, newSku);
    }
    _argIndex = 2;
    if (token == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, token);
    }
    database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      updateSkuStatement.release(_stmt);
    }
  }

  /**
   * newFlags is widened to a long for binding, so a negative int keeps its sign in the stored
   * integer.
   */
  @Override
  public void updateFlags(String token, int newFlags) {
    database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = updateFlagsStatement.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, newFlags);
    _argIndex = 2;
    if (token == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, token);
    }
    database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      updateFlagsStatement.release(_stmt);
    }
  }

  /**
   * newPurchaseTime is stored exactly as given, with no unit conversion here.
   */
  @Override
  public void updatePurchaseTime(String token, long newPurchaseTime) {
    database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = updatePurchaseTimeStatement.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, newPurchaseTime);
    _argIndex = 2;
    if (token == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, token);
    }
    database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      updatePurchaseTimeStatement.release(_stmt);
    }
  }

  /**
   * Takes no key, matching its statement's missing WHERE clause; on an empty table it updates zero
   * rows and does nothing else.
   */
  @Override
  public void updateJwtAndFlags(String newJwt, int newFlags) {
    database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = updateJwtAndFlagsStatement.acquire();
    int _argIndex = 1;
    if (newJwt == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, newJwt);
    }
    _argIndex = 2;
    _stmt.bindLong(_argIndex, newFlags);
    database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      updateJwtAndFlagsStatement.release(_stmt);
    }
  }

  /**
   * The whole list goes in one transaction, so if any row throws none are kept; an empty list
   * commits an empty transaction.
   */
  @Override
  public void insert(List<PurchaseEntitlement> values) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // Each entity is bound through bind above and run with the OR REPLACE insert.
      insertionAdapter.insert(values);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  /**
   * Binds newJwt then sku, the reverse of the parameter order, to match SET jwt=? WHERE sku=?.
   */
  @Override
  public void updateJwtBySku(String sku, String newJwt) {
    database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = updateJwtBySkuStatement.acquire();
    int _argIndex = 1;
    if (newJwt == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, newJwt);
    }
    _argIndex = 2;
    if (sku == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, sku);
    }
    database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      updateJwtBySkuStatement.release(_stmt);
    }
  }
}
