/*
 * Stores key/value Settings rows, each with an extra successRedirectUrl column, and exposes them
 * as suspending Room calls. Every write runs inside a transaction that is rolled back if the
 * statement throws, using either the insertion adapter or one of two shared statements acquired
 * before and released after it. Reads either map whole rows into Settings objects or pull a single
 * string from column index 0. The redirect URL lives in the successRedirectUrl column of the row
 * whose key is 'success_redirect_url', and both the update and the matching read address that row
 * directly.
 */
package in.fenvatia.fusionhotspot.data;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation"})
public final class SettingsDao_Impl implements SettingsDao {
  // Holds the database that the adapter, both shared statements and every query run against. The
  // transactions begun on it are what make each write all or nothing.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Settings> __insertionAdapterOfSettings;

  private final SharedSQLiteStatement __preparedStmtOfDeleteSetting;

  private final SharedSQLiteStatement __preparedStmtOfUpdateSuccessRedirectUrl;

  public SettingsDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSettings = new EntityInsertionAdapter<Settings>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The key column is quoted with backticks because KEY is an SQL keyword. OR REPLACE means
        // a row that conflicts on a unique constraint is replaced rather than failing the insert,
        // so when key is so constrained, writing the same key twice overwrites all three columns.
        return "INSERT OR REPLACE INTO `settings` (`key`,`value`,`successRedirectUrl`) VALUES (?,?,?)";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final Settings entity) {
        // All three fields are bound as strings, in the column order of the INSERT above.
        statement.bindString(1, entity.getKey());
        statement.bindString(2, entity.getValue());
        statement.bindString(3, entity.getSuccessRedirectUrl());
      }
    };
    this.__preparedStmtOfDeleteSetting = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM settings WHERE `key` = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateSuccessRedirectUrl = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Only the row keyed 'success_redirect_url' is touched. If that row has not been inserted
        // yet, nothing is updated and no row is created, so insertSetting has to store that key
        // first for the URL to persist.
        final String _query = "UPDATE settings SET successRedirectUrl = ? WHERE `key` = 'success_redirect_url'";
        return _query;
      }
    };
  }

  // Returns Unit; the row id from the insert is not passed back to the caller.
  @Override
  public Object insertSetting(final Settings setting, final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfSettings.insert(setting);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  // Deleting a key that is not present runs without error and changes nothing.
  @Override
  public Object deleteSetting(final String key, final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The statement is acquired and bound outside the transaction and released in the outer
        // finally, so it returns to the shared slot even when the delete throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteSetting.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, key);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteSetting.release(_stmt);
        }
      }
    }, continuation);
  }

  // Returns an empty list, not null, when the table has no rows.
  @Override
  public Object getAllSettings(final Continuation<? super List<Settings>> continuation) {
    final String _sql = "SELECT * FROM settings";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Settings>>() {
      @Override
      @NonNull
      public List<Settings> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_cursor, "key");
          final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
          final int _cursorIndexOfSuccessRedirectUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "successRedirectUrl");
          // The list is sized to the row count so it is filled without growing.
          final List<Settings> _result = new ArrayList<Settings>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Settings _item;
            final String _tmpKey;
            _tmpKey = _cursor.getString(_cursorIndexOfKey);
            final String _tmpValue;
            _tmpValue = _cursor.getString(_cursorIndexOfValue);
            final String _tmpSuccessRedirectUrl;
            _tmpSuccessRedirectUrl = _cursor.getString(_cursorIndexOfSuccessRedirectUrl);
            _item = new Settings(_tmpKey,_tmpValue,_tmpSuccessRedirectUrl);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  // Returns null when no row has the key. Without ORDER BY, LIMIT 1 just takes the first match
  // SQLite yields.
  @Override
  public Object getSetting(final String key, final Continuation<? super Settings> continuation) {
    final String _sql = "SELECT * FROM settings WHERE `key` = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, key);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Settings>() {
      @Override
      @Nullable
      public Settings call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_cursor, "key");
          final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
          final int _cursorIndexOfSuccessRedirectUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "successRedirectUrl");
          final Settings _result;
          if (_cursor.moveToFirst()) {
            final String _tmpKey;
            _tmpKey = _cursor.getString(_cursorIndexOfKey);
            final String _tmpValue;
            _tmpValue = _cursor.getString(_cursorIndexOfValue);
            final String _tmpSuccessRedirectUrl;
            _tmpSuccessRedirectUrl = _cursor.getString(_cursorIndexOfSuccessRedirectUrl);
            _result = new Settings(_tmpKey,_tmpValue,_tmpSuccessRedirectUrl);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  @Override
  public Object getSettingValue(final String key, final Continuation<? super String> continuation) {
    // Only value is selected, so the single result column is index 0.
    final String _sql = "SELECT value FROM settings WHERE `key` = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, key);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<String>() {
      @Override
      @Nullable
      public String call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final String _result;
          if (_cursor.moveToFirst()) {
            // A missing row and a stored NULL both give null, so callers cannot tell the two
            // apart.
            if (_cursor.isNull(0)) {
              _result = null;
            } else {
              _result = _cursor.getString(0);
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
    }, continuation);
  }

  @Override
  public Object getSuccessRedirectUrl(final Continuation<? super String> continuation) {
    // Reads successRedirectUrl, not value, from the fixed-key row, which is the column
    // updateSuccessRedirectUrl writes.
    final String _sql = "SELECT successRedirectUrl FROM settings WHERE `key` = 'success_redirect_url' LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<String>() {
      @Override
      @Nullable
      public String call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final String _result;
          if (_cursor.moveToFirst()) {
            if (_cursor.isNull(0)) {
              _result = null;
            } else {
              _result = _cursor.getString(0);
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
    }, continuation);
  }

  @Override
  public Object updateSuccessRedirectUrl(final String url, final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The order of acquire, transaction and release matches deleteSetting; the URL is bound
        // before the transaction begins.
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateSuccessRedirectUrl.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, url);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfUpdateSuccessRedirectUrl.release(_stmt);
        }
      }
    }, continuation);
  }

  // The list is empty because every column is read and written as a plain string and needs no
  // converter.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
