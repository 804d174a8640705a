/*
 * Persists operator accounts (username, password hash, display name, role, comma-separated
 * permissions, active flag, creation time) and answers lookups and counts over them. Every write
 * except insert finds its row by username, as do the targeted reads. The constructor builds an
 * insert adapter, a full-row update adapter and three shared statements on one database. Writes
 * acquire a statement, bind arguments, run in a transaction and release it. Reads bind a pooled
 * query, map cursor rows by column name, and close the cursor before releasing the query. Both
 * count and countAdmins fall back to 0 rather than null.
 */
package in.fenvatia.fusionhotspot.data;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import androidx.room.CoroutinesRoom;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class OperatorDao_Impl implements OperatorDao {
  /**
   * The one database that every adapter and statement here is compiled against and that every call
   * runs through.
   */
  private final RoomDatabase __db;

  /**
   * Writes a whole Operator row; see the conflict rule on its INSERT text.
   */
  private final EntityInsertionAdapter<Operator> __insertionAdapterOfOperator;

  /**
   * Rewrites every column of the row whose username matches the entity's own username.
   */
  private final EntityDeletionOrUpdateAdapter<Operator> __updateAdapterOfOperator;

  /**
   * The three statements below are each compiled once and shared between calls through acquire()
   * and release().
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateActive;

  private final SharedSQLiteStatement __preparedStmtOfUpdatePermissions;

  private final SharedSQLiteStatement __preparedStmtOfDelete;

  public OperatorDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfOperator = new EntityInsertionAdapter<Operator>(__db) {
      @Override
      public String createQuery() {
        // INSERT OR REPLACE makes inserting an existing username replace the whole row, including
        // passwordHash and createdAt, instead of failing.
        return "INSERT OR REPLACE INTO `operators` (`username`,`passwordHash`,`displayName`,`role`,`permissionsCsv`,`isActive`,`createdAt`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final Operator entity) {
        statement.bindString(1, entity.getUsername());
        statement.bindString(2, entity.getPasswordHash());
        statement.bindString(3, entity.getDisplayName());
        statement.bindString(4, entity.getRole());
        statement.bindString(5, entity.getPermissionsCsv());
        // isActive is stored as 1 or 0; the readers map any nonzero value back to true.
        final int _tmp = entity.isActive() ? 1 : 0;
        statement.bindLong(6, _tmp);
        statement.bindLong(7, entity.getCreatedAt());
      }
    };
    this.__updateAdapterOfOperator = new EntityDeletionOrUpdateAdapter<Operator>(__db) {
      @Override
      public String createQuery() {
        // UPDATE OR ABORT stops the statement with an error on a constraint conflict instead of
        // replacing other rows.
        return "UPDATE OR ABORT `operators` SET `username` = ?,`passwordHash` = ?,`displayName` = ?,`role` = ?,`permissionsCsv` = ?,`isActive` = ?,`createdAt` = ? WHERE `username` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final Operator entity) {
        statement.bindString(1, entity.getUsername());
        statement.bindString(2, entity.getPasswordHash());
        statement.bindString(3, entity.getDisplayName());
        statement.bindString(4, entity.getRole());
        statement.bindString(5, entity.getPermissionsCsv());
        final int _tmp = entity.isActive() ? 1 : 0;
        statement.bindLong(6, _tmp);
        statement.bindLong(7, entity.getCreatedAt());
        // The username is bound twice: placeholder 1 sets it and placeholder 8 finds the row.
        // Giving the entity a new username makes the WHERE look for the new name, so an existing
        // account cannot be renamed this way.
        statement.bindString(8, entity.getUsername());
      }
    };
    this.__preparedStmtOfUpdateActive = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The isActive placeholder comes first in the SQL, which is why updateActive binds the
        // flag at index 1 and the username at index 2.
        final String _query = "UPDATE operators SET isActive = ? WHERE username = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdatePermissions = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Replaces the whole CSV string; nothing is merged with the stored permissions.
        final String _query = "UPDATE operators SET permissionsCsv = ? WHERE username = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Deleting an unknown username affects zero rows and raises no error.
        final String _query = "DELETE FROM operators WHERE username = ?";
        return _query;
      }
    };
  }

  @Override
  public Object insert(final Operator operator, final Continuation<? super Unit> $completion) {
    // The true flag makes CoroutinesRoom run the callable on the transaction dispatcher; the
    // caller resumes with Unit.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfOperator.insert(operator);
          // The transaction is marked successful only after the insert returns; on an exception
          // endTransaction rolls it back.
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object update(final Operator operator, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // handle() returns the number of rows changed, which is dropped here. An update for a
          // username with no row therefore silently changes nothing.
          __updateAdapterOfOperator.handle(operator);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object updateActive(final String username, final boolean isActive,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateActive.acquire();
        int _argIndex = 1;
        // The boolean is converted to 1 or 0 to match how the insert and update adapters store
        // isActive.
        final int _tmp = isActive ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 2;
        _stmt.bindString(_argIndex, username);
        // The outer try releases the shared statement even if the transaction throws; the inner
        // finally has already ended the transaction by then.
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
          __preparedStmtOfUpdateActive.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object updatePermissions(final String username, final String permissionsCsv,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdatePermissions.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, permissionsCsv);
        _argIndex = 2;
        _stmt.bindString(_argIndex, username);
        try {
          __db.beginTransaction();
          try {
            // The count of changed rows is ignored, so a missing username is not reported.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfUpdatePermissions.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object delete(final String username, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, username);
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
          // The release comes in the finally so a failed delete still returns the statement for
          // reuse.
          __preparedStmtOfDelete.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object getAll(final Continuation<? super List<Operator>> $completion) {
    // Rows come back oldest first by createdAt. Rows with equal createdAt have no defined order
    // between them.
    final String _sql = "SELECT * FROM operators ORDER BY createdAt ASC";
    // Zero argument slots, because the query has no placeholders.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // CoroutinesRoom uses this signal to stop the query if the calling coroutine is cancelled.
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Operator>>() {
      @Override
      public List<Operator> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are resolved by name once per query; a missing column throws instead of
          // shifting values.
          final int _cursorIndexOfUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "username");
          final int _cursorIndexOfPasswordHash = CursorUtil.getColumnIndexOrThrow(_cursor, "passwordHash");
          final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
          final int _cursorIndexOfRole = CursorUtil.getColumnIndexOrThrow(_cursor, "role");
          final int _cursorIndexOfPermissionsCsv = CursorUtil.getColumnIndexOrThrow(_cursor, "permissionsCsv");
          final int _cursorIndexOfIsActive = CursorUtil.getColumnIndexOrThrow(_cursor, "isActive");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          // The list is pre-sized to the row count. An empty table yields an empty list, never
          // null.
          final List<Operator> _result = new ArrayList<Operator>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Operator _item;
            final String _tmpUsername;
            _tmpUsername = _cursor.getString(_cursorIndexOfUsername);
            final String _tmpPasswordHash;
            _tmpPasswordHash = _cursor.getString(_cursorIndexOfPasswordHash);
            final String _tmpDisplayName;
            _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
            final String _tmpRole;
            _tmpRole = _cursor.getString(_cursorIndexOfRole);
            final String _tmpPermissionsCsv;
            _tmpPermissionsCsv = _cursor.getString(_cursorIndexOfPermissionsCsv);
            final boolean _tmpIsActive;
            final int _tmp;
            // Any nonzero stored value reads back as an active operator.
            _tmp = _cursor.getInt(_cursorIndexOfIsActive);
            _tmpIsActive = _tmp != 0;
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            _item = new Operator(_tmpUsername,_tmpPasswordHash,_tmpDisplayName,_tmpRole,_tmpPermissionsCsv,_tmpIsActive,_tmpCreatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // The cursor is closed before the pooled query is released, so the query is not reused
          // while it still backs an open cursor.
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object count(final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM operators";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // COUNT(*) yields one row; the 0 fallback only covers a cursor that comes back empty.
          if (_cursor.moveToFirst()) {
            final int _tmp;
            _tmp = _cursor.getInt(0);
            _result = _tmp;
          } else {
            _result = 0;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object getByUsername(final String username, final Continuation<? super Operator> $completion) {
    // LIMIT 1 keeps at most one row, mapped below or turned into null.
    final String _sql = "SELECT * FROM operators WHERE username = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, username);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Operator>() {
      @Override
      public Operator call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "username");
          final int _cursorIndexOfPasswordHash = CursorUtil.getColumnIndexOrThrow(_cursor, "passwordHash");
          final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
          final int _cursorIndexOfRole = CursorUtil.getColumnIndexOrThrow(_cursor, "role");
          final int _cursorIndexOfPermissionsCsv = CursorUtil.getColumnIndexOrThrow(_cursor, "permissionsCsv");
          final int _cursorIndexOfIsActive = CursorUtil.getColumnIndexOrThrow(_cursor, "isActive");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final Operator _result;
          // An empty cursor, for an unknown username, selects the null branch.
          if (_cursor.moveToFirst()) {
            final String _tmpUsername;
            _tmpUsername = _cursor.getString(_cursorIndexOfUsername);
            final String _tmpPasswordHash;
            _tmpPasswordHash = _cursor.getString(_cursorIndexOfPasswordHash);
            final String _tmpDisplayName;
            _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
            final String _tmpRole;
            _tmpRole = _cursor.getString(_cursorIndexOfRole);
            final String _tmpPermissionsCsv;
            _tmpPermissionsCsv = _cursor.getString(_cursorIndexOfPermissionsCsv);
            final boolean _tmpIsActive;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsActive);
            _tmpIsActive = _tmp != 0;
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            _result = new Operator(_tmpUsername,_tmpPasswordHash,_tmpDisplayName,_tmpRole,_tmpPermissionsCsv,_tmpIsActive,_tmpCreatedAt);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object countAdmins(final Continuation<? super Integer> $completion) {
    // Counts rows whose role is exactly the text 'admin' and whose isActive is 1. With two admins
    // where one has been deactivated through updateActive, the result is 1.
    final String _sql = "SELECT COUNT(*) FROM operators WHERE role = 'admin' AND isActive = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // The fallback to 0 keeps the boxed result non-null, the same as in count.
          if (_cursor.moveToFirst()) {
            final int _tmp;
            _tmp = _cursor.getInt(0);
            _result = _tmp;
          } else {
            _result = 0;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * No type converters are needed, because every column maps to a String, a long or a boolean
   * stored as an integer.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
