/*
 * Stores links that carry a token, contact and room fields, an otp, a device MAC and IP address,
 * and a createdAt/expiresAt window. It looks links up by token or by device, marks them used, and
 * purges the expired ones. The constructor builds one insertion adapter and three shared
 * update/delete statements on the same database. Each write acquires its statement, binds
 * arguments, runs inside a transaction and then releases the statement. Each read binds a pooled
 * query before dispatch, maps the first row by column name, and closes the cursor before releasing
 * the query. A link stops being returned by getActivePendingByMacOrIp once markAsUsed or
 * cancelPendingForMacOrIp sets isUsed, or once now reaches expiresAt.
 */
package in.fenvatia.fusionhotspot.data;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import androidx.room.CoroutinesRoom;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Room DAO for the magic_links table. Every write runs in its own transaction through
 * CoroutinesRoom. Each single-row read returns null when nothing matches.
 */
public final class MagicLinkDao_Impl implements MagicLinkDao {
  /**
   * Every adapter and statement below is built on this database, so all reads and writes share its
   * connection and transaction handling.
   */
  private final RoomDatabase __db;

  /**
   * Maps a MagicLink onto the nine insert placeholders, in the same column order as the INSERT
   * text.
   */
  private final EntityInsertionAdapter<MagicLink> __insertionAdapterOfMagicLink;

  /**
   * Each shared statement is compiled once and reused across calls; every use pairs acquire() with
   * release() so the next call can take it again.
   */
  private final SharedSQLiteStatement __preparedStmtOfMarkAsUsed;

  private final SharedSQLiteStatement __preparedStmtOfCancelPendingForMacOrIp;

  private final SharedSQLiteStatement __preparedStmtOfDeleteExpired;

  public MagicLinkDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMagicLink = new EntityInsertionAdapter<MagicLink>(__db) {
      @Override
      public String createQuery() {
        // INSERT OR REPLACE deletes any existing row that clashes on a key and writes the new one
        // in its place, so inserting a duplicate overwrites instead of failing.
        return "INSERT OR REPLACE INTO `magic_links` (`token`,`phoneNumber`,`roomNumber`,`otp`,`macAddress`,`ipAddress`,`createdAt`,`expiresAt`,`isUsed`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement,
          final MagicLink entity) {
        statement.bindString(1, entity.getToken());
        statement.bindString(2, entity.getPhoneNumber());
        statement.bindString(3, entity.getRoomNumber());
        statement.bindString(4, entity.getOtp());
        statement.bindString(5, entity.getMacAddress());
        statement.bindString(6, entity.getIpAddress());
        statement.bindLong(7, entity.getCreatedAt());
        statement.bindLong(8, entity.getExpiresAt());
        // isUsed is stored as the integer 1 or 0; the readers turn any nonzero value back into
        // true.
        final int _tmp = entity.isUsed() ? 1 : 0;
        statement.bindLong(9, _tmp);
      }
    };
    this.__preparedStmtOfMarkAsUsed = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Sets isUsed whether or not the link has expired. A token with no row updates zero rows
        // and raises no error.
        final String _query = "UPDATE magic_links SET isUsed = 1 WHERE token = ?";
        return _query;
      }
    };
    this.__preparedStmtOfCancelPendingForMacOrIp = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE magic_links SET isUsed = 1 WHERE (macAddress = ? OR ipAddress = ?) AND isUsed = 0";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteExpired = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Strict less-than: with now = 1000, a row whose expiresAt is 1000 survives this delete.
        // The active query needs expiresAt > now, so that row is kept but never returned as
        // active.
        final String _query = "DELETE FROM magic_links WHERE expiresAt < ?";
        return _query;
      }
    };
  }

  @Override
  public Object insert(final MagicLink magicLink, final Continuation<? super Unit> $completion) {
    // The true flag makes CoroutinesRoom run the callable on the database's transaction
    // dispatcher, and the caller resumes through $completion with Unit.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfMagicLink.insert(magicLink);
          // The transaction is marked successful only after the insert returns. If the insert
          // throws, endTransaction in the finally rolls it back.
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object markAsUsed(final String token, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The arguments are bound before the try. The outer finally returns the statement even
        // when the update or the transaction throws, and the inner finally has already ended the
        // transaction by then.
        final SupportSQLiteStatement _stmt = __preparedStmtOfMarkAsUsed.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, token);
        try {
          __db.beginTransaction();
          try {
            // The count of changed rows is discarded, so callers cannot tell a matched token from
            // an unknown one.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfMarkAsUsed.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object cancelPendingForMacOrIp(final String mac, final String ip,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfCancelPendingForMacOrIp.acquire();
        int _argIndex = 1;
        // mac fills placeholder 1 and ip fills placeholder 2, matching their order in the UPDATE
        // text.
        _stmt.bindString(_argIndex, mac);
        _argIndex = 2;
        _stmt.bindString(_argIndex, ip);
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
          __preparedStmtOfCancelPendingForMacOrIp.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteExpired(final long now, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteExpired.acquire();
        int _argIndex = 1;
        // now is compared directly with stored expiresAt values, so it must use the same unit as
        // the createdAt/expiresAt values passed to insert.
        _stmt.bindLong(_argIndex, now);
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
          __preparedStmtOfDeleteExpired.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object getByToken(final String token, final Continuation<? super MagicLink> $completion) {
    final String _sql = "SELECT * FROM magic_links WHERE token = ? LIMIT 1";
    // Reserves one argument slot in a pooled query object; the finally below hands it back after
    // the cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, token);
    // CoroutinesRoom uses this signal to abort the query if the calling coroutine is cancelled.
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    // false means a plain read outside any transaction.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<MagicLink>() {
      @Override
      public MagicLink call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are resolved by name once per query. getColumnIndexOrThrow throws if
          // the table lacks a column rather than reading the wrong data.
          final int _cursorIndexOfToken = CursorUtil.getColumnIndexOrThrow(_cursor, "token");
          final int _cursorIndexOfPhoneNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "phoneNumber");
          final int _cursorIndexOfRoomNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "roomNumber");
          final int _cursorIndexOfOtp = CursorUtil.getColumnIndexOrThrow(_cursor, "otp");
          final int _cursorIndexOfMacAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "macAddress");
          final int _cursorIndexOfIpAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "ipAddress");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfExpiresAt = CursorUtil.getColumnIndexOrThrow(_cursor, "expiresAt");
          final int _cursorIndexOfIsUsed = CursorUtil.getColumnIndexOrThrow(_cursor, "isUsed");
          final MagicLink _result;
          // An empty cursor makes moveToFirst false, which selects the null branch.
          if (_cursor.moveToFirst()) {
            final String _tmpToken;
            _tmpToken = _cursor.getString(_cursorIndexOfToken);
            final String _tmpPhoneNumber;
            _tmpPhoneNumber = _cursor.getString(_cursorIndexOfPhoneNumber);
            final String _tmpRoomNumber;
            _tmpRoomNumber = _cursor.getString(_cursorIndexOfRoomNumber);
            final String _tmpOtp;
            _tmpOtp = _cursor.getString(_cursorIndexOfOtp);
            final String _tmpMacAddress;
            _tmpMacAddress = _cursor.getString(_cursorIndexOfMacAddress);
            final String _tmpIpAddress;
            _tmpIpAddress = _cursor.getString(_cursorIndexOfIpAddress);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpExpiresAt;
            _tmpExpiresAt = _cursor.getLong(_cursorIndexOfExpiresAt);
            final boolean _tmpIsUsed;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsUsed);
            _tmpIsUsed = _tmp != 0;
            _result = new MagicLink(_tmpToken,_tmpPhoneNumber,_tmpRoomNumber,_tmpOtp,_tmpMacAddress,_tmpIpAddress,_tmpCreatedAt,_tmpExpiresAt,_tmpIsUsed);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // The cursor is closed before the query is released, so the pooled object is not reused
          // while still backing an open cursor.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object getActivePendingByMacOrIp(final String mac, final String ip, final long now,
      final Continuation<? super MagicLink> $completion) {
    // When several rows qualify, the newest wins: of two unused, unexpired rows created at 100 and
    // 200, the one created at 200 is returned.
    final String _sql = "SELECT * FROM magic_links WHERE (macAddress = ? OR ipAddress = ?) AND isUsed = 0 AND expiresAt > ? ORDER BY createdAt DESC LIMIT 1";
    // Three slots, bound in the order they appear in the SQL: mac, ip, now.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindString(_argIndex, mac);
    _argIndex = 2;
    _statement.bindString(_argIndex, ip);
    _argIndex = 3;
    _statement.bindLong(_argIndex, now);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<MagicLink>() {
      @Override
      public MagicLink call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfToken = CursorUtil.getColumnIndexOrThrow(_cursor, "token");
          final int _cursorIndexOfPhoneNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "phoneNumber");
          final int _cursorIndexOfRoomNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "roomNumber");
          final int _cursorIndexOfOtp = CursorUtil.getColumnIndexOrThrow(_cursor, "otp");
          final int _cursorIndexOfMacAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "macAddress");
          final int _cursorIndexOfIpAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "ipAddress");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfExpiresAt = CursorUtil.getColumnIndexOrThrow(_cursor, "expiresAt");
          final int _cursorIndexOfIsUsed = CursorUtil.getColumnIndexOrThrow(_cursor, "isUsed");
          final MagicLink _result;
          if (_cursor.moveToFirst()) {
            final String _tmpToken;
            _tmpToken = _cursor.getString(_cursorIndexOfToken);
            final String _tmpPhoneNumber;
            _tmpPhoneNumber = _cursor.getString(_cursorIndexOfPhoneNumber);
            final String _tmpRoomNumber;
            _tmpRoomNumber = _cursor.getString(_cursorIndexOfRoomNumber);
            final String _tmpOtp;
            _tmpOtp = _cursor.getString(_cursorIndexOfOtp);
            final String _tmpMacAddress;
            _tmpMacAddress = _cursor.getString(_cursorIndexOfMacAddress);
            final String _tmpIpAddress;
            _tmpIpAddress = _cursor.getString(_cursorIndexOfIpAddress);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpExpiresAt;
            _tmpExpiresAt = _cursor.getLong(_cursorIndexOfExpiresAt);
            final boolean _tmpIsUsed;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsUsed);
            _tmpIsUsed = _tmp != 0;
            _result = new MagicLink(_tmpToken,_tmpPhoneNumber,_tmpRoomNumber,_tmpOtp,_tmpMacAddress,_tmpIpAddress,_tmpCreatedAt,_tmpExpiresAt,_tmpIsUsed);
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

  /**
   * No type converters are needed, because every column maps to a String, a long or a boolean
   * stored as an integer.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
