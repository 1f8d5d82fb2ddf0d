/*
 * Stores and reads app shortcut rows in the App table of a Room database. It turns AppShortcut
 * objects into bound SQL parameters, and turns cursor rows back into AppShortcut, AppRow and
 * AppSetting objects. The constructor builds the reusable insert, update and shared statements
 * once. Each query method runs a pooled RoomSQLiteQuery, maps columns by name, then closes its
 * cursor and releases the query in a finally block. Each write runs between beginTransaction and
 * endTransaction, so a failure leaves no partial change. The three full-row bind methods and the
 * read-side constructor call share one column mapping, so a change to it must be made on both
 * sides.
 */
package app.purchase;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only the database handle and the prepared writers built from it. All thread and
 * transaction behaviour comes from the RoomDatabase passed to the constructor.
 */
public final class AppDaoImpl extends LauncherDao {
  /**
   * Every query, compiled statement and transaction in this class runs on this handle, and every
   * adapter and shared statement below was created against it.
   */
  private final RoomDatabase __db;

  /**
   * Full-row writer with INSERT OR REPLACE. Within this class only replaceAll uses it, so a key
   * clash there replaces the old row instead of failing.
   */
  private final EntityInsertionAdapter<AppShortcut> __insertionAdapterOfAppShortcut;

  /**
   * Full-row writer with INSERT OR ABORT, used by insertAll and insert. A key clash makes the
   * insert throw, and the surrounding transaction then rolls back.
   */
  private final EntityInsertionAdapter<AppShortcut> __insertionAdapterOfAppShortcut_1;

  /**
   * Full-row UPDATE keyed by id, used by update and updateAll. It rewrites every column of the
   * matching row.
   */
  private final EntityDeletionOrUpdateAdapter<AppShortcut> __updateAdapterOfAppShortcut;

  /**
   * Shared compiled statement for setValue. Each acquire must be paired with a release so the same
   * compiled statement can be handed out again.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateUsage;

  /**
   * Shared compiled statement that empties the table; clear is its only user.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  /**
   * Only builds statement objects and does no I/O itself. Room compiles each adapter's SQL when
   * the adapter is first used, not during construction.
   */
  public AppDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAppShortcut = new EntityInsertionAdapter<AppShortcut>(__db) {
      @Override
      public String createQuery() {
        // The column list fixes bind slots 1 to 17 in this order. nullif(?, 0) turns a bound id of
        // 0 into NULL, while any other id is stored as given. For example, getId() of 0 is written
        // as NULL and 42 is written as 42.
        return "INSERT OR REPLACE INTO `App` (`icon`,`label`,`normalized_label`,`id`,`package_name`,`class_name`,`user`,`flags`,`icon_color`,`version_code`,`install_date`,`added_to_db_date`,`last_updated_date`,`usage`,`rank`,`store_cat`,`categories`) VALUES (?,?,?,nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, AppShortcut entity) {
        // Slot 1 holds the icon bytes. A null array is sent as SQL NULL through bindNull rather
        // than being passed to bindBlob.
        if (entity.iconBytes == null) {
          statement.bindNull(1);
        } else {
          statement.bindBlob(1, entity.iconBytes);
        }
        // The packageName field goes to the label column, and title goes to normalized_label. The
        // read methods fill these same two fields from the same two columns, so values round-trip
        // even though the field names differ from the column names.
        if (entity.packageName == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.packageName);
        }
        if (entity.title == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.title);
        }
        // The raw long is bound here, and the nullif in the SQL decides whether 0 becomes NULL, so
        // no zero check is needed in Java.
        statement.bindLong(4, entity.getId());
        // getClassName() feeds package_name and getLabel() feeds class_name. These are the columns
        // that the key lookups by package, class and user compare against.
        if (entity.getClassName() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getClassName());
        }
        if (entity.getLabel() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getLabel());
        }
        // Slots 7 to 17 also map by position, to the same properties the read side's constructor
        // fills from these columns. For example, getCreatedAt() fills user, getType() fills flags,
        // getPositionX() fills icon_color, and getRefreshedAt() fills categories.
        statement.bindLong(7, entity.getCreatedAt());
        statement.bindLong(8, entity.getType());
        statement.bindLong(9, entity.getPositionX());
        statement.bindLong(10, entity.getWidth());
        statement.bindLong(11, entity.getPositionY());
        statement.bindLong(12, entity.getLastUsed());
        statement.bindLong(13, entity.getUpdatedAt());
        statement.bindLong(14, entity.getSortOrder());
        statement.bindLong(15, entity.getSpanX());
        statement.bindLong(16, entity.getSpanY());
        statement.bindLong(17, entity.getRefreshedAt());
      }
    };
    // Same SQL shape as the REPLACE adapter except for the conflict clause. A row that clashes on
    // a key makes this insert throw instead of replacing the existing row.
    this.__insertionAdapterOfAppShortcut_1 = new EntityInsertionAdapter<AppShortcut>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `App` (`icon`,`label`,`normalized_label`,`id`,`package_name`,`class_name`,`user`,`flags`,`icon_color`,`version_code`,`install_date`,`added_to_db_date`,`last_updated_date`,`usage`,`rank`,`store_cat`,`categories`) VALUES (?,?,?,nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Binds exactly as the REPLACE adapter does. Any change to a column mapping has to be
      // repeated in all three full-row bind methods and in the read-side constructor calls.
      @Override
      public void bind(SupportSQLiteStatement statement, AppShortcut entity) {
        if (entity.iconBytes == null) {
          statement.bindNull(1);
        } else {
          statement.bindBlob(1, entity.iconBytes);
        }
        if (entity.packageName == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.packageName);
        }
        if (entity.title == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.title);
        }
        statement.bindLong(4, entity.getId());
        if (entity.getClassName() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getClassName());
        }
        if (entity.getLabel() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getLabel());
        }
        statement.bindLong(7, entity.getCreatedAt());
        statement.bindLong(8, entity.getType());
        statement.bindLong(9, entity.getPositionX());
        statement.bindLong(10, entity.getWidth());
        statement.bindLong(11, entity.getPositionY());
        statement.bindLong(12, entity.getLastUsed());
        statement.bindLong(13, entity.getUpdatedAt());
        statement.bindLong(14, entity.getSortOrder());
        statement.bindLong(15, entity.getSpanX());
        statement.bindLong(16, entity.getSpanY());
        statement.bindLong(17, entity.getRefreshedAt());
      }
    };
    // The delete adapter is built but never kept.
    new EntityDeletionOrUpdateAdapter<AppShortcut>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `App` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, AppShortcut entity) {
        statement.bindLong(1, entity.getId());
      }
    };
    // Sets every column, including id, on the row whose id equals slot 18. Unlike the inserts,
    // slot 4 has no nullif here. A shortcut whose id has no row changes nothing, and a constraint
    // clash throws because of OR ABORT.
    this.__updateAdapterOfAppShortcut = new EntityDeletionOrUpdateAdapter<AppShortcut>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `App` SET `icon` = ?,`label` = ?,`normalized_label` = ?,`id` = ?,`package_name` = ?,`class_name` = ?,`user` = ?,`flags` = ?,`icon_color` = ?,`version_code` = ?,`install_date` = ?,`added_to_db_date` = ?,`last_updated_date` = ?,`usage` = ?,`rank` = ?,`store_cat` = ?,`categories` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, AppShortcut entity) {
        if (entity.iconBytes == null) {
          statement.bindNull(1);
        } else {
          statement.bindBlob(1, entity.iconBytes);
        }
        if (entity.packageName == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.packageName);
        }
        if (entity.title == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.title);
        }
        statement.bindLong(4, entity.getId());
        if (entity.getClassName() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getClassName());
        }
        if (entity.getLabel() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getLabel());
        }
        statement.bindLong(7, entity.getCreatedAt());
        statement.bindLong(8, entity.getType());
        statement.bindLong(9, entity.getPositionX());
        statement.bindLong(10, entity.getWidth());
        statement.bindLong(11, entity.getPositionY());
        statement.bindLong(12, entity.getLastUsed());
        statement.bindLong(13, entity.getUpdatedAt());
        statement.bindLong(14, entity.getSortOrder());
        statement.bindLong(15, entity.getSpanX());
        statement.bindLong(16, entity.getSpanY());
        statement.bindLong(17, entity.getRefreshedAt());
        // Slot 18 is the WHERE key. It takes the same getId() as slot 4, so an update rewrites a
        // row in place and never gives it a different id.
        statement.bindLong(18, entity.getId());
      }
    };
    // Parameter 1 is the new usage value and parameter 2 is the id; setValue binds them in that
    // order.
    this.__preparedStmtOfUpdateUsage = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE App SET usage = (?) WHERE id = (?)";
        return _query;
      }
    };
    // Has no parameters and no WHERE clause, so every execution removes all rows.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM App";
        return _query;
      }
    };
  }

  /**
   * Adds new rows and, unlike replaceAll, fails on a key clash instead of overwriting. An empty
   * argument list still opens and commits an empty transaction.
   */
  @Override
  public void insertAll(final AppShortcut... shortcuts) {
    // Room throws here if a blocking call is made from inside a suspending transaction on this
    // database. The check runs before any statement is touched.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Every shortcut is inserted inside one transaction. Either all rows are written or, if an
      // exception occurs, none are.
      __insertionAdapterOfAppShortcut_1.insert(shortcuts);
      // Reached only if insert returned normally. Without this call, endTransaction would roll
      // back even a fully successful batch.
      __db.setTransactionSuccessful();
    } finally {
      // Placed in finally so the transaction is always closed. If an exception skipped
      // setTransactionSuccessful, this ends it as a rollback.
      __db.endTransaction();
    }
  }

  @Override
  public void deleteIds(final List<Integer> ids) {
    __db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM App WHERE id IN (");
    final int _inputSize = ids.size();
    // Appends one placeholder per element, separated by commas, so the bind loop below must visit
    // exactly that many items in the same order.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // Compiled fresh on every call rather than shared, because the SQL text changes with the list
    // length.
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (Integer _item : ids) {
      // A null element binds NULL. In SQL, id IN (NULL) matches no row, so null entries delete
      // nothing and raise no error.
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    // Only the execution is inside the transaction. Building, compiling and binding happen first,
    // so a failure there never opens a transaction.
    __db.beginTransaction();
    try {
      // The returned count of deleted rows is discarded, so ids with no row are silently ignored.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteIdArray(final int[] ids) {
    __db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM App WHERE id IN (");
    final int _inputSize = ids.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (int _item : ids) {
      _stmt.bindLong(_argIndex, _item);
      _argIndex++;
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<AppShortcut> getAppsByUser(final long user) {
    final String _sql = "SELECT * FROM App WHERE user = (?)";
    // Takes a pooled query with room for one argument. The release call in finally returns it to
    // the pool, so it must not be used after this method returns.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, user);
    __db.assertNotSuspendingTransaction();
    // The false argument asks Room not to copy or sort the cursor, and null passes no cancellation
    // signal, so the query runs to completion.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up by name once, before the loop, so the column order of SELECT
      // * does not matter. The icon, label and normalized_label indexes feed the public fields set
      // after construction.
      final int _cursorIndexOfIconBytes = CursorUtil.getColumnIndex(_cursor, "icon");
      final int _cursorIndexOfPackageName = CursorUtil.getColumnIndex(_cursor, "label");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndex(_cursor, "normalized_label");
      final int _cursorIndexOfItemId = CursorUtil.getColumnIndex(_cursor, "id");
      final int _cursorIndexOfKey = CursorUtil.getColumnIndex(_cursor, "package_name");
      final int _cursorIndexOfClassName = CursorUtil.getColumnIndex(_cursor, "class_name");
      final int _cursorIndexOfUser = CursorUtil.getColumnIndex(_cursor, "user");
      final int _cursorIndexOfFlags = CursorUtil.getColumnIndex(_cursor, "flags");
      final int _cursorIndexOfCid = CursorUtil.getColumnIndex(_cursor, "icon_color");
      final int _cursorIndexOfVersionCode = CursorUtil.getColumnIndex(_cursor, "version_code");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndex(_cursor, "install_date");
      final int _cursorIndexOfItemType = CursorUtil.getColumnIndex(_cursor, "added_to_db_date");
      final int _cursorIndexOfColumnIndex = CursorUtil.getColumnIndex(_cursor, "last_updated_date");
      final int _cursorIndexOfWidth = CursorUtil.getColumnIndex(_cursor, "usage");
      final int _cursorIndexOfPositionX = CursorUtil.getColumnIndex(_cursor, "rank");
      final int _cursorIndexOfPositionY = CursorUtil.getColumnIndex(_cursor, "store_cat");
      final int _cursorIndexOfLastUsed = CursorUtil.getColumnIndex(_cursor, "categories");
      // Sized from the cursor's row count. The list still receives exactly one element per
      // successful moveToNext.
      final List<AppShortcut> _result = new ArrayList<AppShortcut>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final AppShortcut _item;
        final int _tmpItemId;
        _tmpItemId = _cursor.getInt(_cursorIndexOfItemId);
        final String _tmpKey;
        _tmpKey = _cursor.getString(_cursorIndexOfKey);
        final String _tmpClassName;
        _tmpClassName = _cursor.getString(_cursorIndexOfClassName);
        final long _tmpUser;
        _tmpUser = _cursor.getLong(_cursorIndexOfUser);
        final int _tmpFlags;
        _tmpFlags = _cursor.getInt(_cursorIndexOfFlags);
        final int _tmpCid;
        _tmpCid = _cursor.getInt(_cursorIndexOfCid);
        final long _tmpVersionCode;
        _tmpVersionCode = _cursor.getLong(_cursorIndexOfVersionCode);
        final long _tmpCreatedAt;
        _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        final long _tmpItemType;
        _tmpItemType = _cursor.getLong(_cursorIndexOfItemType);
        final long _tmpColumnIndex;
        _tmpColumnIndex = _cursor.getLong(_cursorIndexOfColumnIndex);
        final int _tmpWidth;
        _tmpWidth = _cursor.getInt(_cursorIndexOfWidth);
        final int _tmpPositionX;
        _tmpPositionX = _cursor.getInt(_cursorIndexOfPositionX);
        final int _tmpPositionY;
        _tmpPositionY = _cursor.getInt(_cursorIndexOfPositionY);
        final long _tmpLastUsed;
        _tmpLastUsed = _cursor.getLong(_cursorIndexOfLastUsed);
        // Constructor arguments, in order: id, package_name, class_name, user, flags, icon_color,
        // version_code, install_date, added_to_db_date, last_updated_date, usage, rank, store_cat,
        // categories. The local variable names do not follow the column names, so trace each value
        // by its cursor index variable.
        _item = new AppShortcut(_tmpItemId,_tmpKey,_tmpClassName,_tmpUser,_tmpFlags,_tmpCid,_tmpVersionCode,_tmpCreatedAt,_tmpItemType,_tmpColumnIndex,_tmpWidth,_tmpPositionX,_tmpPositionY,_tmpLastUsed);
        // These three fields are outside the constructor, so they are set afterwards from icon,
        // label and normalized_label. This mirrors bind slots 1 to 3 on the write side.
        _item.iconBytes = _cursor.getBlob(_cursorIndexOfIconBytes);
        _item.packageName = _cursor.getString(_cursorIndexOfPackageName);
        _item.title = _cursor.getString(_cursorIndexOfTitle);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Integer getIdByKeys(final String packageName, final String className, final long user) {
    final String _sql = "SELECT id FROM App WHERE package_name = (?) AND class_name = (?) AND user = (?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (packageName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, packageName);
    }
    // Argument positions are set explicitly to 1, 2 and 3, matching the order of the placeholders
    // in the SQL.
    _argIndex = 2;
    if (className == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, className);
    }
    _argIndex = 3;
    _statement.bindLong(_argIndex, user);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final Integer _result;
      // Two paths lead to null: no matching row, and a row whose id column is NULL. Neither is
      // turned into 0.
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

  @Override
  public void applyUpdates(final AppDatabaseUpdates.ShortcutRelation[] shortcuts) {
    __db.beginTransaction();
    try {
      AppDaoImpl.super.applyUpdates(shortcuts);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateAll(final List<AppShortcut> shortcuts) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfAppShortcut.handleMultiple(shortcuts);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int[] getIdsByKey(final String packageName, final long user) {
    final String _sql = "SELECT id FROM App WHERE package_name = (?) AND user = (?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (packageName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, packageName);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, user);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // The array length is fixed from the row count before iterating, and _index advances once
      // per row, so each row fills the next slot.
      final int[] _result = new int[_cursor.getCount()];
      int _index = 0;
      while(_cursor.moveToNext()) {
        final int _item;
        _item = _cursor.getInt(0);
        _result[_index] = _item;
        _index++;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void setValue(final int id, final int value) {
    __db.assertNotSuspendingTransaction();
    // Hands out the shared compiled statement. The matching release in finally lets later calls
    // reuse it instead of compiling a new one.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateUsage.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, value);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Runs after endTransaction on both the success and the failure path, so the statement is
      // always returned for the next caller.
      __preparedStmtOfUpdateUsage.release(_stmt);
    }
  }

  @Override
  public AppRow[] getAllRecords() {
    final String _sql = "SELECT package_name, class_name, flags, version_code, last_updated_date, user, install_date FROM App WHERE flags & 768 = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfPackageName = CursorUtil.getColumnIndex(_cursor, "package_name");
      final int _cursorIndexOfClassName = CursorUtil.getColumnIndex(_cursor, "class_name");
      final int _cursorIndexOfFlags = CursorUtil.getColumnIndex(_cursor, "flags");
      final int _cursorIndexOfVersionCode = CursorUtil.getColumnIndex(_cursor, "version_code");
      final int _cursorIndexOfLastUpdatedDate = CursorUtil.getColumnIndex(_cursor, "last_updated_date");
      final int _cursorIndexOfUser = CursorUtil.getColumnIndex(_cursor, "user");
      final int _cursorIndexOfInstallDate = CursorUtil.getColumnIndex(_cursor, "install_date");
      // The array is sized before iterating, so an empty result is a zero-length array, never
      // null.
      final AppRow[] _result = new AppRow[_cursor.getCount()];
      int _index = 0;
      while(_cursor.moveToNext()) {
        final AppRow _item;
        final String _tmpPackageName;
        _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
        final String _tmpClassName;
        _tmpClassName = _cursor.getString(_cursorIndexOfClassName);
        final int _tmpFlags;
        _tmpFlags = _cursor.getInt(_cursorIndexOfFlags);
        final long _tmpVersionCode;
        _tmpVersionCode = _cursor.getLong(_cursorIndexOfVersionCode);
        final long _tmpLastUpdatedDate;
        _tmpLastUpdatedDate = _cursor.getLong(_cursorIndexOfLastUpdatedDate);
        final long _tmpUser;
        _tmpUser = _cursor.getLong(_cursorIndexOfUser);
        final long _tmpInstallDate;
        _tmpInstallDate = _cursor.getLong(_cursorIndexOfInstallDate);
        // AppRow takes user before flags, unlike the SELECT list. Values are taken by column
        // index, so the two orders are free to differ.
        _item = new AppRow(_tmpPackageName,_tmpClassName,_tmpUser,_tmpFlags,_tmpVersionCode,_tmpLastUpdatedDate,_tmpInstallDate);
        _result[_index] = _item;
        _index++;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Integer getCount() {
    final String _sql = "SELECT MAX(id) FROM App";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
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

  @Override
  public byte[] getBlob(final int id) {
    final String _sql = "SELECT icon FROM App WHERE id = (?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final byte[] _result;
      if (_cursor.moveToFirst()) {
        _result = _cursor.getBlob(0);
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
  public void replaceAll(final List<AppShortcut> shortcuts) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfAppShortcut.insert(shortcuts);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int countByName(final String packageName) {
    final String _sql = "SELECT EXISTS(SELECT 1 FROM App WHERE package_name = (?) AND flags & 768 = 0)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (packageName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, packageName);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // SELECT EXISTS produces one row whether or not anything matches, so this branch is the
      // normal path and the 0 fallback only covers a cursor with no row.
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public AppShortcut[] getAll() {
    final String _sql = "SELECT * FROM App";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfIconBytes = CursorUtil.getColumnIndex(_cursor, "icon");
      final int _cursorIndexOfPackageName = CursorUtil.getColumnIndex(_cursor, "label");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndex(_cursor, "normalized_label");
      final int _cursorIndexOfItemId = CursorUtil.getColumnIndex(_cursor, "id");
      final int _cursorIndexOfKey = CursorUtil.getColumnIndex(_cursor, "package_name");
      final int _cursorIndexOfClassName = CursorUtil.getColumnIndex(_cursor, "class_name");
      final int _cursorIndexOfUser = CursorUtil.getColumnIndex(_cursor, "user");
      final int _cursorIndexOfFlags = CursorUtil.getColumnIndex(_cursor, "flags");
      final int _cursorIndexOfCid = CursorUtil.getColumnIndex(_cursor, "icon_color");
      final int _cursorIndexOfVersionCode = CursorUtil.getColumnIndex(_cursor, "version_code");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndex(_cursor, "install_date");
      final int _cursorIndexOfItemType = CursorUtil.getColumnIndex(_cursor, "added_to_db_date");
      final int _cursorIndexOfColumnIndex = CursorUtil.getColumnIndex(_cursor, "last_updated_date");
      final int _cursorIndexOfWidth = CursorUtil.getColumnIndex(_cursor, "usage");
      final int _cursorIndexOfPositionX = CursorUtil.getColumnIndex(_cursor, "rank");
      final int _cursorIndexOfPositionY = CursorUtil.getColumnIndex(_cursor, "store_cat");
      final int _cursorIndexOfLastUsed = CursorUtil.getColumnIndex(_cursor, "categories");
      // Fixed-length array filled by _index. It relies on the cursor yielding exactly as many rows
      // as its count reported.
      final AppShortcut[] _result = new AppShortcut[_cursor.getCount()];
      int _index = 0;
      while(_cursor.moveToNext()) {
        final AppShortcut _item;
        final int _tmpItemId;
        _tmpItemId = _cursor.getInt(_cursorIndexOfItemId);
        final String _tmpKey;
        _tmpKey = _cursor.getString(_cursorIndexOfKey);
        final String _tmpClassName;
        _tmpClassName = _cursor.getString(_cursorIndexOfClassName);
        final long _tmpUser;
        _tmpUser = _cursor.getLong(_cursorIndexOfUser);
        final int _tmpFlags;
        _tmpFlags = _cursor.getInt(_cursorIndexOfFlags);
        final int _tmpCid;
        _tmpCid = _cursor.getInt(_cursorIndexOfCid);
        final long _tmpVersionCode;
        _tmpVersionCode = _cursor.getLong(_cursorIndexOfVersionCode);
        final long _tmpCreatedAt;
        _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        final long _tmpItemType;
        _tmpItemType = _cursor.getLong(_cursorIndexOfItemType);
        final long _tmpColumnIndex;
        _tmpColumnIndex = _cursor.getLong(_cursorIndexOfColumnIndex);
        final int _tmpWidth;
        _tmpWidth = _cursor.getInt(_cursorIndexOfWidth);
        final int _tmpPositionX;
        _tmpPositionX = _cursor.getInt(_cursorIndexOfPositionX);
        final int _tmpPositionY;
        _tmpPositionY = _cursor.getInt(_cursorIndexOfPositionY);
        final long _tmpLastUsed;
        _tmpLastUsed = _cursor.getLong(_cursorIndexOfLastUsed);
        _item = new AppShortcut(_tmpItemId,_tmpKey,_tmpClassName,_tmpUser,_tmpFlags,_tmpCid,_tmpVersionCode,_tmpCreatedAt,_tmpItemType,_tmpColumnIndex,_tmpWidth,_tmpPositionX,_tmpPositionY,_tmpLastUsed);
        // As in the other full-row reads, icon, label and normalized_label are set after the
        // constructor, matching write slots 1 to 3.
        _item.iconBytes = _cursor.getBlob(_cursorIndexOfIconBytes);
        _item.packageName = _cursor.getString(_cursorIndexOfPackageName);
        _item.title = _cursor.getString(_cursorIndexOfTitle);
        _result[_index] = _item;
        _index++;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void insert(final AppShortcut shortcut) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfAppShortcut_1.insert(shortcut);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Integer findIdByKey(final String packageName, final long user) {
    final String _sql = "SELECT icon_color FROM App WHERE package_name = (?) AND user = (?) LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (packageName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, packageName);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, user);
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

  @Override
  public AppShortcut findOne(final String packageName, final String className, final long user) {
    final String _sql = "SELECT * FROM App WHERE package_name = (?) AND class_name = (?) AND user = (?)";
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
    _statement.bindLong(_argIndex, user);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfIconBytes = CursorUtil.getColumnIndex(_cursor, "icon");
      final int _cursorIndexOfPackageName = CursorUtil.getColumnIndex(_cursor, "label");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndex(_cursor, "normalized_label");
      final int _cursorIndexOfItemId = CursorUtil.getColumnIndex(_cursor, "id");
      final int _cursorIndexOfKey = CursorUtil.getColumnIndex(_cursor, "package_name");
      final int _cursorIndexOfClassName = CursorUtil.getColumnIndex(_cursor, "class_name");
      final int _cursorIndexOfUser = CursorUtil.getColumnIndex(_cursor, "user");
      final int _cursorIndexOfFlags = CursorUtil.getColumnIndex(_cursor, "flags");
      final int _cursorIndexOfCid = CursorUtil.getColumnIndex(_cursor, "icon_color");
      final int _cursorIndexOfVersionCode = CursorUtil.getColumnIndex(_cursor, "version_code");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndex(_cursor, "install_date");
      final int _cursorIndexOfItemType = CursorUtil.getColumnIndex(_cursor, "added_to_db_date");
      final int _cursorIndexOfColumnIndex = CursorUtil.getColumnIndex(_cursor, "last_updated_date");
      final int _cursorIndexOfWidth = CursorUtil.getColumnIndex(_cursor, "usage");
      final int _cursorIndexOfPositionX = CursorUtil.getColumnIndex(_cursor, "rank");
      final int _cursorIndexOfPositionY = CursorUtil.getColumnIndex(_cursor, "store_cat");
      final int _cursorIndexOfLastUsed = CursorUtil.getColumnIndex(_cursor, "categories");
      final AppShortcut _result;
      // Only the first row is mapped. When moveToFirst is false, no row matched and null is
      // returned, so callers must handle null.
      if (_cursor.moveToFirst()) {
        final int _tmpItemId;
        _tmpItemId = _cursor.getInt(_cursorIndexOfItemId);
        final String _tmpKey;
        _tmpKey = _cursor.getString(_cursorIndexOfKey);
        final String _tmpClassName;
        _tmpClassName = _cursor.getString(_cursorIndexOfClassName);
        final long _tmpUser;
        _tmpUser = _cursor.getLong(_cursorIndexOfUser);
        final int _tmpFlags;
        _tmpFlags = _cursor.getInt(_cursorIndexOfFlags);
        final int _tmpCid;
        _tmpCid = _cursor.getInt(_cursorIndexOfCid);
        final long _tmpVersionCode;
        _tmpVersionCode = _cursor.getLong(_cursorIndexOfVersionCode);
        final long _tmpCreatedAt;
        _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        final long _tmpItemType;
        _tmpItemType = _cursor.getLong(_cursorIndexOfItemType);
        final long _tmpColumnIndex;
        _tmpColumnIndex = _cursor.getLong(_cursorIndexOfColumnIndex);
        final int _tmpWidth;
        _tmpWidth = _cursor.getInt(_cursorIndexOfWidth);
        final int _tmpPositionX;
        _tmpPositionX = _cursor.getInt(_cursorIndexOfPositionX);
        final int _tmpPositionY;
        _tmpPositionY = _cursor.getInt(_cursorIndexOfPositionY);
        final long _tmpLastUsed;
        _tmpLastUsed = _cursor.getLong(_cursorIndexOfLastUsed);
        _result = new AppShortcut(_tmpItemId,_tmpKey,_tmpClassName,_tmpUser,_tmpFlags,_tmpCid,_tmpVersionCode,_tmpCreatedAt,_tmpItemType,_tmpColumnIndex,_tmpWidth,_tmpPositionX,_tmpPositionY,_tmpLastUsed);
        _result.iconBytes = _cursor.getBlob(_cursorIndexOfIconBytes);
        _result.packageName = _cursor.getString(_cursorIndexOfPackageName);
        _result.title = _cursor.getString(_cursorIndexOfTitle);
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
  public byte[] getBlobByKey(final String packageName, final String className, final long user) {
    final String _sql = "SELECT icon FROM App WHERE package_name = (?) AND class_name = (?) AND user = (?)";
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
    _statement.bindLong(_argIndex, user);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final byte[] _result;
      if (_cursor.moveToFirst()) {
        _result = _cursor.getBlob(0);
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
  public void clear() {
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

  @Override
  public int countByNames(final List<String> packageNames) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT EXISTS(SELECT 1 FROM App WHERE package_name in (");
    final int _inputSize = packageNames.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") AND flags & 768 = 0)");
    final String _sql = _stringBuilder.toString();
    // The list's placeholders are the only arguments in this query, so the pooled query is sized
    // to exactly the list length.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _inputSize + 0);
    int _argIndex = 1;
    for (String _item : packageNames) {
      // A null name binds NULL, which can never equal a package_name, so it cannot make the result
      // 1.
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Integer> getIdsByGroup(final long appId, final int maxCount) {
    final String _sql = "SELECT id FROM App WHERE install_date > ? ORDER BY install_date DESC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, appId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, maxCount);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<Integer> _result = new ArrayList<Integer>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Integer _item;
        // A NULL id is kept as a null element rather than dropped, so the list length equals the
        // number of rows returned.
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

  @Override
  public AppSetting[] getEntries() {
    final String _sql = "SELECT id, package_name, class_name, user, flags, icon_color, label, normalized_label, usage, rank, categories FROM App";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndex(_cursor, "id");
      final int _cursorIndexOfPackageName = CursorUtil.getColumnIndex(_cursor, "package_name");
      final int _cursorIndexOfClassName = CursorUtil.getColumnIndex(_cursor, "class_name");
      final int _cursorIndexOfUser = CursorUtil.getColumnIndex(_cursor, "user");
      final int _cursorIndexOfFlags = CursorUtil.getColumnIndex(_cursor, "flags");
      final int _cursorIndexOfIconColor = CursorUtil.getColumnIndex(_cursor, "icon_color");
      final int _cursorIndexOfLabel = CursorUtil.getColumnIndex(_cursor, "label");
      final int _cursorIndexOfNormalizedLabel = CursorUtil.getColumnIndex(_cursor, "normalized_label");
      final int _cursorIndexOfUsage = CursorUtil.getColumnIndex(_cursor, "usage");
      final int _cursorIndexOfRank = CursorUtil.getColumnIndex(_cursor, "rank");
      final int _cursorIndexOfCategories = CursorUtil.getColumnIndex(_cursor, "categories");
      final AppSetting[] _result = new AppSetting[_cursor.getCount()];
      int _index = 0;
      while(_cursor.moveToNext()) {
        final AppSetting _item;
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final String _tmpPackageName;
        _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
        final String _tmpClassName;
        _tmpClassName = _cursor.getString(_cursorIndexOfClassName);
        final long _tmpUser;
        _tmpUser = _cursor.getLong(_cursorIndexOfUser);
        final int _tmpFlags;
        _tmpFlags = _cursor.getInt(_cursorIndexOfFlags);
        final int _tmpIconColor;
        _tmpIconColor = _cursor.getInt(_cursorIndexOfIconColor);
        final String _tmpLabel;
        _tmpLabel = _cursor.getString(_cursorIndexOfLabel);
        final String _tmpNormalizedLabel;
        _tmpNormalizedLabel = _cursor.getString(_cursorIndexOfNormalizedLabel);
        final int _tmpUsage;
        _tmpUsage = _cursor.getInt(_cursorIndexOfUsage);
        final int _tmpRank;
        _tmpRank = _cursor.getInt(_cursorIndexOfRank);
        final long _tmpCategories;
        _tmpCategories = _cursor.getLong(_cursorIndexOfCategories);
        // Constructor arguments follow the SELECT order here, and categories is read as a long.
        _item = new AppSetting(_tmpId,_tmpPackageName,_tmpClassName,_tmpUser,_tmpFlags,_tmpIconColor,_tmpLabel,_tmpNormalizedLabel,_tmpUsage,_tmpRank,_tmpCategories);
        _result[_index] = _item;
        _index++;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void update(final AppShortcut shortcut) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfAppShortcut.handle(shortcut);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<AppShortcut> getAppsByKey(final String packageName, final long user) {
    final String _sql = "SELECT * FROM App WHERE package_name = (?) AND user = (?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (packageName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, packageName);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, user);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfIconBytes = CursorUtil.getColumnIndex(_cursor, "icon");
      final int _cursorIndexOfPackageName = CursorUtil.getColumnIndex(_cursor, "label");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndex(_cursor, "normalized_label");
      final int _cursorIndexOfItemId = CursorUtil.getColumnIndex(_cursor, "id");
      final int _cursorIndexOfKey = CursorUtil.getColumnIndex(_cursor, "package_name");
      final int _cursorIndexOfClassName = CursorUtil.getColumnIndex(_cursor, "class_name");
      final int _cursorIndexOfUser = CursorUtil.getColumnIndex(_cursor, "user");
      final int _cursorIndexOfFlags = CursorUtil.getColumnIndex(_cursor, "flags");
      final int _cursorIndexOfCid = CursorUtil.getColumnIndex(_cursor, "icon_color");
      final int _cursorIndexOfVersionCode = CursorUtil.getColumnIndex(_cursor, "version_code");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndex(_cursor, "install_date");
      final int _cursorIndexOfItemType = CursorUtil.getColumnIndex(_cursor, "added_to_db_date");
      final int _cursorIndexOfColumnIndex = CursorUtil.getColumnIndex(_cursor, "last_updated_date");
      final int _cursorIndexOfWidth = CursorUtil.getColumnIndex(_cursor, "usage");
      final int _cursorIndexOfPositionX = CursorUtil.getColumnIndex(_cursor, "rank");
      final int _cursorIndexOfPositionY = CursorUtil.getColumnIndex(_cursor, "store_cat");
      final int _cursorIndexOfLastUsed = CursorUtil.getColumnIndex(_cursor, "categories");
      final List<AppShortcut> _result = new ArrayList<AppShortcut>(_cursor.getCount());
      // Each iteration maps one row with the same column mapping as the other full-row reads and
      // appends it, keeping cursor order.
      while(_cursor.moveToNext()) {
        final AppShortcut _item;
        final int _tmpItemId;
        _tmpItemId = _cursor.getInt(_cursorIndexOfItemId);
        final String _tmpKey;
        _tmpKey = _cursor.getString(_cursorIndexOfKey);
        final String _tmpClassName;
        _tmpClassName = _cursor.getString(_cursorIndexOfClassName);
        final long _tmpUser;
        _tmpUser = _cursor.getLong(_cursorIndexOfUser);
        final int _tmpFlags;
        _tmpFlags = _cursor.getInt(_cursorIndexOfFlags);
        final int _tmpCid;
        _tmpCid = _cursor.getInt(_cursorIndexOfCid);
        final long _tmpVersionCode;
        _tmpVersionCode = _cursor.getLong(_cursorIndexOfVersionCode);
        final long _tmpCreatedAt;
        _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        final long _tmpItemType;
        _tmpItemType = _cursor.getLong(_cursorIndexOfItemType);
        final long _tmpColumnIndex;
        _tmpColumnIndex = _cursor.getLong(_cursorIndexOfColumnIndex);
        final int _tmpWidth;
        _tmpWidth = _cursor.getInt(_cursorIndexOfWidth);
        final int _tmpPositionX;
        _tmpPositionX = _cursor.getInt(_cursorIndexOfPositionX);
        final int _tmpPositionY;
        _tmpPositionY = _cursor.getInt(_cursorIndexOfPositionY);
        final long _tmpLastUsed;
        _tmpLastUsed = _cursor.getLong(_cursorIndexOfLastUsed);
        _item = new AppShortcut(_tmpItemId,_tmpKey,_tmpClassName,_tmpUser,_tmpFlags,_tmpCid,_tmpVersionCode,_tmpCreatedAt,_tmpItemType,_tmpColumnIndex,_tmpWidth,_tmpPositionX,_tmpPositionY,_tmpLastUsed);
        _item.iconBytes = _cursor.getBlob(_cursorIndexOfIconBytes);
        _item.packageName = _cursor.getString(_cursorIndexOfPackageName);
        _item.title = _cursor.getString(_cursorIndexOfTitle);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public AppShortcut getById(final int id) {
    final String _sql = "SELECT * FROM App WHERE id = (?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfIconBytes = CursorUtil.getColumnIndex(_cursor, "icon");
      final int _cursorIndexOfPackageName = CursorUtil.getColumnIndex(_cursor, "label");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndex(_cursor, "normalized_label");
      final int _cursorIndexOfItemId = CursorUtil.getColumnIndex(_cursor, "id");
      final int _cursorIndexOfKey = CursorUtil.getColumnIndex(_cursor, "package_name");
      final int _cursorIndexOfClassName = CursorUtil.getColumnIndex(_cursor, "class_name");
      final int _cursorIndexOfUser = CursorUtil.getColumnIndex(_cursor, "user");
      final int _cursorIndexOfFlags = CursorUtil.getColumnIndex(_cursor, "flags");
      final int _cursorIndexOfCid = CursorUtil.getColumnIndex(_cursor, "icon_color");
      final int _cursorIndexOfVersionCode = CursorUtil.getColumnIndex(_cursor, "version_code");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndex(_cursor, "install_date");
      final int _cursorIndexOfItemType = CursorUtil.getColumnIndex(_cursor, "added_to_db_date");
      final int _cursorIndexOfColumnIndex = CursorUtil.getColumnIndex(_cursor, "last_updated_date");
      final int _cursorIndexOfWidth = CursorUtil.getColumnIndex(_cursor, "usage");
      final int _cursorIndexOfPositionX = CursorUtil.getColumnIndex(_cursor, "rank");
      final int _cursorIndexOfPositionY = CursorUtil.getColumnIndex(_cursor, "store_cat");
      final int _cursorIndexOfLastUsed = CursorUtil.getColumnIndex(_cursor, "categories");
      final AppShortcut _result;
      // Only the first row is read. When moveToFirst is false, no row has this id and the method
      // returns null.
      if (_cursor.moveToFirst()) {
        final int _tmpItemId;
        _tmpItemId = _cursor.getInt(_cursorIndexOfItemId);
        final String _tmpKey;
        _tmpKey = _cursor.getString(_cursorIndexOfKey);
        final String _tmpClassName;
        _tmpClassName = _cursor.getString(_cursorIndexOfClassName);
        final long _tmpUser;
        _tmpUser = _cursor.getLong(_cursorIndexOfUser);
        final int _tmpFlags;
        _tmpFlags = _cursor.getInt(_cursorIndexOfFlags);
        final int _tmpCid;
        _tmpCid = _cursor.getInt(_cursorIndexOfCid);
        final long _tmpVersionCode;
        _tmpVersionCode = _cursor.getLong(_cursorIndexOfVersionCode);
        final long _tmpCreatedAt;
        _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        final long _tmpItemType;
        _tmpItemType = _cursor.getLong(_cursorIndexOfItemType);
        final long _tmpColumnIndex;
        _tmpColumnIndex = _cursor.getLong(_cursorIndexOfColumnIndex);
        final int _tmpWidth;
        _tmpWidth = _cursor.getInt(_cursorIndexOfWidth);
        final int _tmpPositionX;
        _tmpPositionX = _cursor.getInt(_cursorIndexOfPositionX);
        final int _tmpPositionY;
        _tmpPositionY = _cursor.getInt(_cursorIndexOfPositionY);
        final long _tmpLastUsed;
        _tmpLastUsed = _cursor.getLong(_cursorIndexOfLastUsed);
        _result = new AppShortcut(_tmpItemId,_tmpKey,_tmpClassName,_tmpUser,_tmpFlags,_tmpCid,_tmpVersionCode,_tmpCreatedAt,_tmpItemType,_tmpColumnIndex,_tmpWidth,_tmpPositionX,_tmpPositionY,_tmpLastUsed);
        _result.iconBytes = _cursor.getBlob(_cursorIndexOfIconBytes);
        _result.packageName = _cursor.getString(_cursorIndexOfPackageName);
        _result.title = _cursor.getString(_cursorIndexOfTitle);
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
