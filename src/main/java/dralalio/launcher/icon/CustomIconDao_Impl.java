/*
 * Stores and reads custom icon rows keyed by item id, item type and launcher icon pack package
 * name, through one shared RoomDatabase and two compiled statements that are reused via acquire
 * and release. Rows with bit 1 of flags set are the ones the deletes, updates and reads match.
 * onLoadError sets bits 1 and 2 together, which makes getIconPacks skip that app row from then on.
 * saveIconPack inserts or replaces a whole row. Every write runs in its own transaction, and every
 * read closes its cursor and releases its query even when it fails.
 */
package dralalio.launcher.icon;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.purchase.ItemInfoId;

import java.util.ArrayList;
import java.util.List;

/**
 * Room DAO implementation of CustomIconDao over the CustomIcon table, with the queries declared on
 * CustomIconDao. Writes run in a transaction; reads close the cursor and release the query.
 */
public final class CustomIconDao_Impl extends CustomIconDao {
  private final RoomDatabase __db;

  /**
   * Values are bound by position, so each index in bind must match the column order in
   * createQuery; for example, index 2 is icon_color. A row that clashes on a unique constraint is
   * replaced rather than rejected.
   */
  private final EntityInsertionAdapter<CustomIconEntity> __insertionAdapterOfCustomIconEntity;

  /**
   * Compiled once and shared; each use must acquire it and release it afterwards, or the next
   * acquire cannot reuse it.
   */
  private final SharedSQLiteStatement __preparedStmtOfOnError;

  private final SharedSQLiteStatement __preparedStmtOfOnLoadError;

  public CustomIconDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCustomIconEntity = new EntityInsertionAdapter<CustomIconEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `CustomIcon` (`icon`,`icon_color`,`flags`,`icon_icon_pack_package_name`,`icon_resource_name`,`launcher_icon_pack_package_name`,`suggestion_index`,`version`,`item_id`,`item_type`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CustomIconEntity value) {
        // A null blob is stored as SQL NULL instead of failing in bindBlob.
        if (value.getIconData() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindBlob(1, value.getIconData());
        }
        stmt.bindLong(2, value.getSortIndex());
        stmt.bindLong(3, value.getFlags());
        if (value.getIconIPPN() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getIconIPPN());
        }
        if (value.getIconResourceName() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getIconResourceName());
        }
        if (value.getLauncherIPPN() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getLauncherIPPN());
        }
        stmt.bindLong(7, value.getSuggestionIndex());
        stmt.bindLong(8, value.getVersion());
        // Without an info id, both item_id and item_type are stored as NULL, so the row matches
        // none of the queries below, which compare those columns with =.
        final ItemInfoId _tmpInfoId = value.getInfoId();
        if (_tmpInfoId != null) {
          stmt.bindLong(9, _tmpInfoId.getId());
          stmt.bindLong(10, _tmpInfoId.getType());
        } else {
          stmt.bindNull(9);
          stmt.bindNull(10);
        }
      }
    };
    this.__preparedStmtOfOnError = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM CustomIcon WHERE item_id = (?) AND item_type = (?) AND launcher_icon_pack_package_name = (?) AND flags & 1 != 0";
        return _query;
      }
    };
    this.__preparedStmtOfOnLoadError = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // ORing with 3 sets the two low bits. For example, flags 1 becomes 3, which the (flags &
        // 3) != 3 test in getIconPacks then excludes. Only app rows (item_type 0) are touched.
        final String _query = "UPDATE CustomIcon SET flags = flags | 3 WHERE item_id = (?) AND item_type = 0 AND launcher_icon_pack_package_name = (?) AND flags & 1 != 0";
        return _query;
      }
    };
  }

  @Override
  public void saveIconPack(final CustomIconEntity customIcon) {
    // Room throws here if a blocking call is made inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfCustomIconEntity.insert(customIcon);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Deletes the marked rows of one item for one launcher icon pack. A null package binds NULL, and
   * since NULL = NULL is never true in SQL, nothing is deleted.
   */
  @Override
  public void onError(final int itemId, final int itemType, final String launcherPackage) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfOnError.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, itemId);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, itemType);
    _argIndex = 3;
    if (launcherPackage == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, launcherPackage);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released in finally, so the shared statement is returned even when the delete throws.
      __preparedStmtOfOnError.release(_stmt);
    }
  }

  /**
   * Marks the app's rows as failed instead of deleting them; the blob stays, and only the upload
   * listing drops them.
   */
  @Override
  public void onLoadError(final int appId, final String launcherPackage) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfOnLoadError.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, appId);
    _argIndex = 2;
    if (launcherPackage == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, launcherPackage);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfOnLoadError.release(_stmt);
    }
  }

  /**
   * Returns null when no marked row matches. If several match, only the first row the cursor gives
   * is used.
   */
  @Override
  public CustomIconEntity.IconBlob createDialog(final int itemId, final int itemType, final String launcherPackage) {
    final String _sql = "SELECT icon, icon_color FROM CustomIcon WHERE item_id = (?) AND item_type = (?) AND launcher_icon_pack_package_name = (?) AND flags & 1 != 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, itemId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, itemType);
    _argIndex = 3;
    if (launcherPackage == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, launcherPackage);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // The indexes are fixed because the SELECT names icon and icon_color in that order;
      // reordering the SELECT requires changing these.
      final int _cursorIndexOfIconData = 0;
      final int _cursorIndexOfSortIndex = 1;
      final CustomIconEntity.IconBlob _result;
      if (_cursor.moveToFirst()) {
        final byte[] _tmpIconData;
        _tmpIconData = _cursor.getBlob(_cursorIndexOfIconData);
        final int _tmpSortIndex;
        // The icon_color column is read into the second constructor argument, which is the same
        // value saveIconPack took from getSortIndex.
        _tmpSortIndex = _cursor.getInt(_cursorIndexOfSortIndex);
        _result = new CustomIconEntity.IconBlob(_tmpIconData, _tmpSortIndex);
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
   * Lists app rows whose bit 1 is set and bit 2 is not. For example, flags 1 and 5 are listed,
   * while 3, 7 and 2 are not.
   */
  @Override
  public List<CustomIconEntity.Uploadable> getIconPacks() {
    final String _sql = "SELECT item_id, icon_icon_pack_package_name, icon_resource_name, launcher_icon_pack_package_name FROM CustomIcon WHERE item_type = 0 AND flags & 1 == 1 AND flags & 3 != 3";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "item_id");
      final int _cursorIndexOfIconIPPN = CursorUtil.getColumnIndexOrThrow(_cursor, "icon_icon_pack_package_name");
      final int _cursorIndexOfIconResourceName = CursorUtil.getColumnIndexOrThrow(_cursor, "icon_resource_name");
      final int _cursorIndexOfLauncherIPPN = CursorUtil.getColumnIndexOrThrow(_cursor, "launcher_icon_pack_package_name");
      // Sized to the row count up front; an empty table gives an empty list, never null.
      final List<CustomIconEntity.Uploadable> _result = new ArrayList<CustomIconEntity.Uploadable>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final CustomIconEntity.Uploadable _item;
        final int _tmpItemId;
        _tmpItemId = _cursor.getInt(_cursorIndexOfItemId);
        final String _tmpIconIPPN;
        _tmpIconIPPN = _cursor.getString(_cursorIndexOfIconIPPN);
        final String _tmpIconResourceName;
        _tmpIconResourceName = _cursor.getString(_cursorIndexOfIconResourceName);
        final String _tmpLauncherIPPN;
        _tmpLauncherIPPN = _cursor.getString(_cursorIndexOfLauncherIPPN);
        _item = new CustomIconEntity.Uploadable(_tmpItemId, _tmpIconIPPN, _tmpIconResourceName, _tmpLauncherIPPN);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
