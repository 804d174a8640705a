/*
 * Maps Session objects to rows of the sessions table and back, with each query or change run
 * through Room as a suspending call that takes a Continuation and returns an Object. Writes
 * (insert, update and the two deactivate statements) run with Room's in-transaction flag set and
 * inside an explicit begin/end transaction, so a thrown exception leaves the table unchanged.
 * Reads bind their arguments to a pooled query first, then copy each cursor row column by column
 * into a new Session. The constructor must run first, because every write method uses the adapters
 * and shared statements it builds against the same RoomDatabase.
 */
package in.fenvatia.fusionhotspot.data;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.EntityDeletionOrUpdateAdapter;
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
public final class SessionDao_Impl implements SessionDao {
  // Every adapter, shared statement and query here runs against this one instance, so the
  // transactions begun on it cover the adapters' statements too.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Session> __insertionAdapterOfSession;

  private final EntityDeletionOrUpdateAdapter<Session> __updateAdapterOfSession;

  // Each shared statement compiles its SQL once; acquire hands it out and release takes it back
  // for reuse, which is why every method that acquires one releases it in a finally block.
  private final SharedSQLiteStatement __preparedStmtOfDeactivateSession;

  private final SharedSQLiteStatement __preparedStmtOfDeactivateSessionByMac;

  public SessionDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSession = new EntityInsertionAdapter<Session>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so a Session built with id 0 is inserted
        // without an explicit id while any other id is written as given. OR REPLACE means a row
        // that conflicts on a unique constraint is deleted and replaced rather than the insert
        // failing.
        return "INSERT OR REPLACE INTO `sessions` (`id`,`guestId`,`macAddress`,`ipAddress`,`startTime`,`isActive`,`deviceType`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
      }

      // Slots 1 to 7 follow the column list of the INSERT above, and isActive is stored as 1 or 0
      // because SQLite has no boolean type. Example: a Session with id 0 and isActive true binds 0
      // to slot 1, which nullif turns into NULL, and 1 to slot 6.
      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final Session entity) {
        // bindLong takes the 1-based index first, then the value
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getGuestId());
        statement.bindString(3, entity.getMacAddress());
        statement.bindString(4, entity.getIpAddress());
        statement.bindLong(5, entity.getStartTime());
        final int _tmp = entity.isActive() ? 1 : 0;
        statement.bindLong(6, _tmp);
        statement.bindString(7, entity.getDeviceType());
      }
    };
    this.__updateAdapterOfSession = new EntityDeletionOrUpdateAdapter<Session>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The id is bound twice: slot 1 sets it and slot 8 selects the row in WHERE. Both slots
        // take entity.getId(), so the id never changes. If no row has that id, nothing is updated
        // and no error is raised. OR ABORT makes a constraint violation throw, and the caller's
        // transaction then rolls back.
        return "UPDATE OR ABORT `sessions` SET `id` = ?,`guestId` = ?,`macAddress` = ?,`ipAddress` = ?,`startTime` = ?,`isActive` = ?,`deviceType` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final Session entity) {
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getGuestId());
        statement.bindString(3, entity.getMacAddress());
        statement.bindString(4, entity.getIpAddress());
        statement.bindLong(5, entity.getStartTime());
        final int _tmp = entity.isActive() ? 1 : 0;
        statement.bindLong(6, _tmp);
        statement.bindString(7, entity.getDeviceType());
        // The WHERE id fills the eighth placeholder, which comes after the seven SET placeholders,
        // so it must stay last when columns are added or reordered.
        statement.bindLong(8, entity.getId());
      }
    };
    this.__preparedStmtOfDeactivateSession = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE sessions SET isActive = 0 WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeactivateSessionByMac = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Every row with this MAC is matched, so all sessions for one device are deactivated
        // together. A MAC with no rows changes nothing.
        final String _query = "UPDATE sessions SET isActive = 0 WHERE macAddress = ?";
        return _query;
      }
    };
  }

  // Reads pass false as the in-transaction flag, along with a CancellationSignal. The pooled query
  // is acquired before the callable runs and released in its finally, so it cannot be used again
  // after the callable returns.
  @Override
  public Object getActiveSessions(final Continuation<? super List<Session>> continuation) {
    // Only rows holding exactly 1 are selected, which matches what the adapters write. A row
    // holding some other non-zero value would read back as true below, but this query never
    // returns it.
    final String _sql = "SELECT * FROM sessions WHERE isActive = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Session>>() {
      @Override
      @NonNull
      public List<Session> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name once per query rather than once per row. A
          // column missing from the result makes getColumnIndexOrThrow throw instead of yielding
          // -1.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfGuestId = CursorUtil.getColumnIndexOrThrow(_cursor, "guestId");
          final int _cursorIndexOfMacAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "macAddress");
          final int _cursorIndexOfIpAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "ipAddress");
          final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "startTime");
          final int _cursorIndexOfIsActive = CursorUtil.getColumnIndexOrThrow(_cursor, "isActive");
          final int _cursorIndexOfDeviceType = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceType");
          // The list is sized to the row count so it does not grow while being filled. An empty
          // table gives an empty list, never null.
          final List<Session> _result = new ArrayList<Session>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Session _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpGuestId;
            _tmpGuestId = _cursor.getLong(_cursorIndexOfGuestId);
            final String _tmpMacAddress;
            _tmpMacAddress = _cursor.getString(_cursorIndexOfMacAddress);
            final String _tmpIpAddress;
            _tmpIpAddress = _cursor.getString(_cursorIndexOfIpAddress);
            final long _tmpStartTime;
            _tmpStartTime = _cursor.getLong(_cursorIndexOfStartTime);
            final boolean _tmpIsActive;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsActive);
            // Any non-zero integer reads as true, mirroring the 1 or 0 written on insert and
            // update.
            _tmpIsActive = _tmp != 0;
            final String _tmpDeviceType;
            _tmpDeviceType = _cursor.getString(_cursorIndexOfDeviceType);
            _item = new Session(_tmpId,_tmpGuestId,_tmpMacAddress,_tmpIpAddress,_tmpStartTime,_tmpIsActive,_tmpDeviceType);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed before the query is released, so the query goes back to the pool
          // only once its results are no longer being read.
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  // Returns the row id reported by the insertion adapter. The write runs in its own transaction,
  // nested inside whatever CoroutinesRoom opens for the in-transaction flag.
  @Override
  public Object insertSession(final Session session, final Continuation<? super Long> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        // The order is begin, then mark successful only after the statement returns, then end in
        // finally. If an exception skips the success mark, endTransaction rolls the write back.
        __db.beginTransaction();
        try {
          final Long _result = __insertionAdapterOfSession.insertAndReturnId(session);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  // Returns Unit and drops the row count from handle, so a caller cannot tell whether a row with
  // that id existed.
  @Override
  public Object updateSession(final Session session, final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __updateAdapterOfSession.handle(session);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object deactivateSessionByMac(final String mac, final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The statement is acquired and bound before the transaction begins and released in the
        // outer finally. It therefore returns to the shared slot even if beginTransaction or the
        // update throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeactivateSessionByMac.acquire();
        _stmt.bindString(1, mac);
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
          __preparedStmtOfDeactivateSessionByMac.release(_stmt);
        }
      }
    }, continuation);
  }

  // Returns null rather than throwing when the device has no active session.
  @Override
  public Object getActiveSessionByMac(final String mac, final Continuation<? super Session> continuation) {
    // There is no ORDER BY, so when one MAC has several active sessions, LIMIT 1 keeps whichever
    // matching row SQLite yields first.
    final String _sql = "SELECT * FROM sessions WHERE macAddress = ? AND isActive = 1 LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The MAC is bound here on the calling thread, before the callable runs, so the value is fixed
    // at the moment of the call.
    _statement.bindString(_argIndex, mac);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Session>() {
      @Override
      @Nullable
      public Session call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfGuestId = CursorUtil.getColumnIndexOrThrow(_cursor, "guestId");
          final int _cursorIndexOfMacAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "macAddress");
          final int _cursorIndexOfIpAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "ipAddress");
          final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "startTime");
          final int _cursorIndexOfIsActive = CursorUtil.getColumnIndexOrThrow(_cursor, "isActive");
          final int _cursorIndexOfDeviceType = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceType");
          final Session _result;
          // moveToFirst returns false on an empty result, which leads to the null branch.
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpGuestId;
            _tmpGuestId = _cursor.getLong(_cursorIndexOfGuestId);
            final String _tmpMacAddress;
            _tmpMacAddress = _cursor.getString(_cursorIndexOfMacAddress);
            final String _tmpIpAddress;
            _tmpIpAddress = _cursor.getString(_cursorIndexOfIpAddress);
            final long _tmpStartTime;
            _tmpStartTime = _cursor.getLong(_cursorIndexOfStartTime);
            final boolean _tmpIsActive;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsActive);
            _tmpIsActive = _tmp != 0;
            final String _tmpDeviceType;
            _tmpDeviceType = _cursor.getString(_cursorIndexOfDeviceType);
            _result = new Session(_tmpId,_tmpGuestId,_tmpMacAddress,_tmpIpAddress,_tmpStartTime,_tmpIsActive,_tmpDeviceType);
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

  // Uses the same row mapping as getActiveSessions but has no WHERE clause, so deactivated
  // sessions are included.
  @Override
  public Object getAllSessions(final Continuation<? super List<Session>> continuation) {
    final String _sql = "SELECT * FROM sessions";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Session>>() {
      @Override
      @NonNull
      public List<Session> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfGuestId = CursorUtil.getColumnIndexOrThrow(_cursor, "guestId");
          final int _cursorIndexOfMacAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "macAddress");
          final int _cursorIndexOfIpAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "ipAddress");
          final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "startTime");
          final int _cursorIndexOfIsActive = CursorUtil.getColumnIndexOrThrow(_cursor, "isActive");
          final int _cursorIndexOfDeviceType = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceType");
          final List<Session> _result = new ArrayList<Session>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Session _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpGuestId;
            _tmpGuestId = _cursor.getLong(_cursorIndexOfGuestId);
            final String _tmpMacAddress;
            _tmpMacAddress = _cursor.getString(_cursorIndexOfMacAddress);
            final String _tmpIpAddress;
            _tmpIpAddress = _cursor.getString(_cursorIndexOfIpAddress);
            final long _tmpStartTime;
            _tmpStartTime = _cursor.getLong(_cursorIndexOfStartTime);
            final boolean _tmpIsActive;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsActive);
            _tmpIsActive = _tmp != 0;
            final String _tmpDeviceType;
            _tmpDeviceType = _cursor.getString(_cursorIndexOfDeviceType);
            _item = new Session(_tmpId,_tmpGuestId,_tmpMacAddress,_tmpIpAddress,_tmpStartTime,_tmpIsActive,_tmpDeviceType);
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

  // Unlike getActiveSessionByMac, this has no isActive filter, so it can return a deactivated
  // session for the MAC.
  @Override
  public Object getSessionByMac(final String mac, final Continuation<? super Session> continuation) {
    final String _sql = "SELECT * FROM sessions WHERE macAddress = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, mac);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Session>() {
      @Override
      @Nullable
      public Session call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfGuestId = CursorUtil.getColumnIndexOrThrow(_cursor, "guestId");
          final int _cursorIndexOfMacAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "macAddress");
          final int _cursorIndexOfIpAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "ipAddress");
          final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "startTime");
          final int _cursorIndexOfIsActive = CursorUtil.getColumnIndexOrThrow(_cursor, "isActive");
          final int _cursorIndexOfDeviceType = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceType");
          final Session _result;
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpGuestId;
            _tmpGuestId = _cursor.getLong(_cursorIndexOfGuestId);
            final String _tmpMacAddress;
            _tmpMacAddress = _cursor.getString(_cursorIndexOfMacAddress);
            final String _tmpIpAddress;
            _tmpIpAddress = _cursor.getString(_cursorIndexOfIpAddress);
            final long _tmpStartTime;
            _tmpStartTime = _cursor.getLong(_cursorIndexOfStartTime);
            final boolean _tmpIsActive;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsActive);
            _tmpIsActive = _tmp != 0;
            final String _tmpDeviceType;
            _tmpDeviceType = _cursor.getString(_cursorIndexOfDeviceType);
            _result = new Session(_tmpId,_tmpGuestId,_tmpMacAddress,_tmpIpAddress,_tmpStartTime,_tmpIsActive,_tmpDeviceType);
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

  // Follows the same order of acquire, transaction and release as deactivateSessionByMac. An id
  // with no matching row completes without error.
  @Override
  public Object deactivateSession(final long id, final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeactivateSession.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, id);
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
          __preparedStmtOfDeactivateSession.release(_stmt);
        }
      }
    }, continuation);
  }

  // The list is empty because no column needs a type converter; the boolean is converted to and
  // from 0 or 1 inline.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
