/*
 * Keeps the room_guests table, which ties a phone number to a room, device MAC, IP and connection
 * time, plus optional reception details, and exposes it as suspending Room calls. Five write paths
 * (insert-or-replace, delete by phone, delete by room, move every row from one room to another,
 * fill in reception details) each run inside a begin/success/end transaction on Room's
 * transactional path. Five read paths bind their arguments before the query is scheduled, then
 * turn cursor rows into RoomGuest objects, closing the cursor and releasing the pooled query in
 * finally. Nullable columns are bound and read with explicit null branches, and the reception flag
 * is stored as 0 or 1.
 */
package in.fenvatia.fusionhotspot.data;

import android.database.Cursor;
import android.os.CancellationSignal;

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

import androidx.room.CoroutinesRoom;

@SuppressWarnings({"unchecked", "deprecation"})
public final class RoomGuestDao_Impl implements RoomGuestDao {
  // Single database handle: every statement below is compiled against it and every transaction is
  // opened on it.
  private final RoomDatabase __db;

  // Insert adapter for whole rows; its INSERT OR REPLACE means a row that conflicts on a unique
  // constraint is overwritten instead of failing.
  private final EntityInsertionAdapter<RoomGuest> __insertionAdapterOfRoomGuest;

  // One shared statement per write query. Each is taken with acquire and must be handed back with
  // release after use, which every write method below does in an outer finally block.
  private final SharedSQLiteStatement __preparedStmtOfRemoveGuestByPhone;

  private final SharedSQLiteStatement __preparedStmtOfRemoveAllGuestsFromRoom;

  private final SharedSQLiteStatement __preparedStmtOfTransferRoomGuests;

  private final SharedSQLiteStatement __preparedStmtOfSetReceptionDetails;

  public RoomGuestDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfRoomGuest = new EntityInsertionAdapter<RoomGuest>(__db) {
      @Override
      public String createQuery() {
        // The column order here fixes the bind indexes 1 to 10 used in bind below; adding or
        // moving a column means renumbering every bind call to match.
        return "INSERT OR REPLACE INTO `room_guests` (`phoneNumber`,`roomNumber`,`macAddress`,`guestIp`,`connectedAt`,`firstName`,`lastName`,`registerNo`,`checkinAt`,`checkedInByReception`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, RoomGuest entity) {
        // Phone, room, MAC and IP are bound with no null branch, so a RoomGuest must carry
        // non-null values for these four.
        statement.bindString(1, entity.getPhoneNumber());
        statement.bindString(2, entity.getRoomNumber());
        statement.bindString(3, entity.getMacAddress());
        statement.bindString(4, entity.getGuestIp());
        // bindLong takes the index first, then the value
        statement.bindLong(5, entity.getConnectedAt());
        // The three optional text fields take a NULL branch, so a missing name or register number
        // is stored as SQL NULL and read back as null, not as an empty string.
        if (entity.getFirstName() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getFirstName());
        }
        if (entity.getLastName() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getLastName());
        }
        if (entity.getRegisterNo() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getRegisterNo());
        }
        // checkinAt is a boxed Long. Null becomes SQL NULL; otherwise it is unboxed for bindLong.
        if (entity.getCheckinAt() == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, entity.getCheckinAt());
        }
        // The boolean is stored as an integer: true becomes 1, false becomes 0. Readers below
        // treat any nonzero value as true.
        final int _tmp = entity.getCheckedInByReception() ? 1 : 0;
        statement.bindLong(10, _tmp);
      }
    };
    this.__preparedStmtOfRemoveGuestByPhone = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM room_guests WHERE phoneNumber = ?";
        return _query;
      }
    };
    this.__preparedStmtOfRemoveAllGuestsFromRoom = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM room_guests WHERE roomNumber = ?";
        return _query;
      }
    };
    this.__preparedStmtOfTransferRoomGuests = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE room_guests SET roomNumber = ? WHERE roomNumber = ?";
        return _query;
      }
    };
    this.__preparedStmtOfSetReceptionDetails = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The reception flag is written as the literal 1 in the SQL, so every row this statement
        // touches is marked checked in whatever the caller passes. The phone placeholder comes
        // last, matching the bind order in setReceptionDetails.
        final String _query = "UPDATE room_guests SET firstName = ?, lastName = ?, registerNo = ?, checkinAt = ?, checkedInByReception = 1 WHERE phoneNumber = ?";
        return _query;
      }
    };
  }

  @Override
  public Object addGuest(final RoomGuest guest, final Continuation<? super Unit> cont) {
    // Goes through the transactional path. The insert adapter compiles and binds the statement
    // itself, so no acquire/release pair is needed here.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // Without setTransactionSuccessful, endTransaction rolls back; a throwing insert therefore
        // leaves the table unchanged.
        __db.beginTransaction();
        try {
          __insertionAdapterOfRoomGuest.insert(guest);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, cont);
  }

  @Override
  public Object removeGuestByPhone(final String phone, final Continuation<? super Unit> cont) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The statement is acquired and bound before the try that releases it, and release in the
        // outer finally returns it even if the transaction itself fails.
        final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveGuestByPhone.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, phone);
        try {
          __db.beginTransaction();
          try {
            // The affected-row count is discarded. An unknown phone deletes nothing and raises no
            // error, so callers cannot tell a hit from a miss.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfRemoveGuestByPhone.release(_stmt);
        }
      }
    }, cont);
  }

  @Override
  public Object getConnectedCount(final String roomNumber, final Continuation<? super Integer> cont) {
    // COUNT(*) returns exactly one row even when no guest matches, so an empty room yields 0
    // rather than null.
    final String _sql = "SELECT COUNT(*) FROM room_guests WHERE roomNumber = ?";
    // acquire takes the SQL first, then the argument count
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, roomNumber);
    // Passed to CoroutinesRoom.execute so that cancelling the calling coroutine can signal the
    // running read. The same pattern repeats in the other four reads.
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            final int _tmp;
            // Column 0 is read by position because the query returns a single unnamed aggregate
            // column.
            _tmp = _cursor.getInt(0);
            _result = _tmp;
          } else {
            // Reached only if the cursor has no row at all; it returns 0 like the no-match case,
            // so the caller never gets null.
            _result = 0;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, cont);
  }

  @Override
  public Object getGuestByPhone(final String phone, final Continuation<? super RoomGuest> cont) {
    // Only the first row matching the phone is mapped. If the phone appears on several rows, which
    // one comes back is up to SQLite.
    final String _sql = "SELECT * FROM room_guests WHERE phoneNumber = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, phone);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<RoomGuest>() {
      @Override
      public RoomGuest call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column indexes are resolved once by name before any row is read. A renamed column
          // throws here, before the result is built.
          final int _cursorIndexOfPhoneNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "phoneNumber");
          final int _cursorIndexOfRoomNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "roomNumber");
          final int _cursorIndexOfMacAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "macAddress");
          final int _cursorIndexOfGuestIp = CursorUtil.getColumnIndexOrThrow(_cursor, "guestIp");
          final int _cursorIndexOfConnectedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "connectedAt");
          final int _cursorIndexOfFirstName = CursorUtil.getColumnIndexOrThrow(_cursor, "firstName");
          final int _cursorIndexOfLastName = CursorUtil.getColumnIndexOrThrow(_cursor, "lastName");
          final int _cursorIndexOfRegisterNo = CursorUtil.getColumnIndexOrThrow(_cursor, "registerNo");
          final int _cursorIndexOfCheckinAt = CursorUtil.getColumnIndexOrThrow(_cursor, "checkinAt");
          final int _cursorIndexOfCheckedInByReception = CursorUtil.getColumnIndexOrThrow(_cursor, "checkedInByReception");
          final RoomGuest _result;
          if (_cursor.moveToFirst()) {
            final String _tmpPhoneNumber;
            _tmpPhoneNumber = _cursor.getString(_cursorIndexOfPhoneNumber);
            final String _tmpRoomNumber;
            _tmpRoomNumber = _cursor.getString(_cursorIndexOfRoomNumber);
            final String _tmpMacAddress;
            _tmpMacAddress = _cursor.getString(_cursorIndexOfMacAddress);
            final String _tmpGuestIp;
            _tmpGuestIp = _cursor.getString(_cursorIndexOfGuestIp);
            final long _tmpConnectedAt;
            _tmpConnectedAt = _cursor.getLong(_cursorIndexOfConnectedAt);
            final String _tmpFirstName;
            // Each nullable column is checked with isNull first. For checkinAt this keeps a
            // missing check-in time as null, where getLong alone would hand back a number.
            if (_cursor.isNull(_cursorIndexOfFirstName)) {
              _tmpFirstName = null;
            } else {
              _tmpFirstName = _cursor.getString(_cursorIndexOfFirstName);
            }
            final String _tmpLastName;
            if (_cursor.isNull(_cursorIndexOfLastName)) {
              _tmpLastName = null;
            } else {
              _tmpLastName = _cursor.getString(_cursorIndexOfLastName);
            }
            final String _tmpRegisterNo;
            if (_cursor.isNull(_cursorIndexOfRegisterNo)) {
              _tmpRegisterNo = null;
            } else {
              _tmpRegisterNo = _cursor.getString(_cursorIndexOfRegisterNo);
            }
            final Long _tmpCheckinAt;
            if (_cursor.isNull(_cursorIndexOfCheckinAt)) {
              _tmpCheckinAt = null;
            } else {
              _tmpCheckinAt = _cursor.getLong(_cursorIndexOfCheckinAt);
            }
            final boolean _tmpCheckedInByReception;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfCheckedInByReception);
            // Any nonzero stored value maps to true: a stored 1 gives true and a stored 0 gives
            // false.
            _tmpCheckedInByReception = _tmp != 0;
            _result = new RoomGuest(_tmpPhoneNumber,_tmpRoomNumber,_tmpMacAddress,_tmpGuestIp,_tmpConnectedAt,_tmpFirstName,_tmpLastName,_tmpRegisterNo,_tmpCheckinAt,_tmpCheckedInByReception);
          } else {
            // No guest with that phone gives null, which callers use as the not-found signal.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, cont);
  }

  @Override
  public Object getAllRoomGuests(final Continuation<? super List<RoomGuest>> cont) {
    final String _sql = "SELECT * FROM room_guests";
    // No placeholders, so the argument count is 0 and nothing is bound.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<RoomGuest>>() {
      @Override
      public List<RoomGuest> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfPhoneNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "phoneNumber");
          final int _cursorIndexOfRoomNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "roomNumber");
          final int _cursorIndexOfMacAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "macAddress");
          final int _cursorIndexOfGuestIp = CursorUtil.getColumnIndexOrThrow(_cursor, "guestIp");
          final int _cursorIndexOfConnectedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "connectedAt");
          final int _cursorIndexOfFirstName = CursorUtil.getColumnIndexOrThrow(_cursor, "firstName");
          final int _cursorIndexOfLastName = CursorUtil.getColumnIndexOrThrow(_cursor, "lastName");
          final int _cursorIndexOfRegisterNo = CursorUtil.getColumnIndexOrThrow(_cursor, "registerNo");
          final int _cursorIndexOfCheckinAt = CursorUtil.getColumnIndexOrThrow(_cursor, "checkinAt");
          final int _cursorIndexOfCheckedInByReception = CursorUtil.getColumnIndexOrThrow(_cursor, "checkedInByReception");
          // The list is pre-sized from the row count. An empty table gives an empty list, never
          // null.
          final List<RoomGuest> _result = new ArrayList<RoomGuest>(_cursor.getCount());
          // The cursor starts before the first row, so moveToNext visits each row exactly once and
          // stops after the last.
          while (_cursor.moveToNext()) {
            final RoomGuest _item;
            final String _tmpPhoneNumber;
            _tmpPhoneNumber = _cursor.getString(_cursorIndexOfPhoneNumber);
            final String _tmpRoomNumber;
            _tmpRoomNumber = _cursor.getString(_cursorIndexOfRoomNumber);
            final String _tmpMacAddress;
            _tmpMacAddress = _cursor.getString(_cursorIndexOfMacAddress);
            final String _tmpGuestIp;
            _tmpGuestIp = _cursor.getString(_cursorIndexOfGuestIp);
            final long _tmpConnectedAt;
            _tmpConnectedAt = _cursor.getLong(_cursorIndexOfConnectedAt);
            final String _tmpFirstName;
            if (_cursor.isNull(_cursorIndexOfFirstName)) {
              _tmpFirstName = null;
            } else {
              _tmpFirstName = _cursor.getString(_cursorIndexOfFirstName);
            }
            final String _tmpLastName;
            if (_cursor.isNull(_cursorIndexOfLastName)) {
              _tmpLastName = null;
            } else {
              _tmpLastName = _cursor.getString(_cursorIndexOfLastName);
            }
            final String _tmpRegisterNo;
            if (_cursor.isNull(_cursorIndexOfRegisterNo)) {
              _tmpRegisterNo = null;
            } else {
              _tmpRegisterNo = _cursor.getString(_cursorIndexOfRegisterNo);
            }
            final Long _tmpCheckinAt;
            if (_cursor.isNull(_cursorIndexOfCheckinAt)) {
              _tmpCheckinAt = null;
            } else {
              _tmpCheckinAt = _cursor.getLong(_cursorIndexOfCheckinAt);
            }
            final boolean _tmpCheckedInByReception;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfCheckedInByReception);
            _tmpCheckedInByReception = _tmp != 0;
            _item = new RoomGuest(_tmpPhoneNumber,_tmpRoomNumber,_tmpMacAddress,_tmpGuestIp,_tmpConnectedAt,_tmpFirstName,_tmpLastName,_tmpRegisterNo,_tmpCheckinAt,_tmpCheckedInByReception);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, cont);
  }

  @Override
  public Object getGuestsByRoom(final String roomNumber, final Continuation<? super List<RoomGuest>> cont) {
    // Same row mapping as getAllRoomGuests, filtered by room. With no ORDER BY, the order of
    // guests in the list is whatever SQLite returns.
    final String _sql = "SELECT * FROM room_guests WHERE roomNumber = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, roomNumber);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<RoomGuest>>() {
      @Override
      public List<RoomGuest> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfPhoneNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "phoneNumber");
          final int _cursorIndexOfRoomNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "roomNumber");
          final int _cursorIndexOfMacAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "macAddress");
          final int _cursorIndexOfGuestIp = CursorUtil.getColumnIndexOrThrow(_cursor, "guestIp");
          final int _cursorIndexOfConnectedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "connectedAt");
          final int _cursorIndexOfFirstName = CursorUtil.getColumnIndexOrThrow(_cursor, "firstName");
          final int _cursorIndexOfLastName = CursorUtil.getColumnIndexOrThrow(_cursor, "lastName");
          final int _cursorIndexOfRegisterNo = CursorUtil.getColumnIndexOrThrow(_cursor, "registerNo");
          final int _cursorIndexOfCheckinAt = CursorUtil.getColumnIndexOrThrow(_cursor, "checkinAt");
          final int _cursorIndexOfCheckedInByReception = CursorUtil.getColumnIndexOrThrow(_cursor, "checkedInByReception");
          final List<RoomGuest> _result = new ArrayList<RoomGuest>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final RoomGuest _item;
            final String _tmpPhoneNumber;
            _tmpPhoneNumber = _cursor.getString(_cursorIndexOfPhoneNumber);
            final String _tmpRoomNumber;
            _tmpRoomNumber = _cursor.getString(_cursorIndexOfRoomNumber);
            final String _tmpMacAddress;
            _tmpMacAddress = _cursor.getString(_cursorIndexOfMacAddress);
            final String _tmpGuestIp;
            _tmpGuestIp = _cursor.getString(_cursorIndexOfGuestIp);
            final long _tmpConnectedAt;
            _tmpConnectedAt = _cursor.getLong(_cursorIndexOfConnectedAt);
            final String _tmpFirstName;
            if (_cursor.isNull(_cursorIndexOfFirstName)) {
              _tmpFirstName = null;
            } else {
              _tmpFirstName = _cursor.getString(_cursorIndexOfFirstName);
            }
            final String _tmpLastName;
            if (_cursor.isNull(_cursorIndexOfLastName)) {
              _tmpLastName = null;
            } else {
              _tmpLastName = _cursor.getString(_cursorIndexOfLastName);
            }
            final String _tmpRegisterNo;
            if (_cursor.isNull(_cursorIndexOfRegisterNo)) {
              _tmpRegisterNo = null;
            } else {
              _tmpRegisterNo = _cursor.getString(_cursorIndexOfRegisterNo);
            }
            final Long _tmpCheckinAt;
            if (_cursor.isNull(_cursorIndexOfCheckinAt)) {
              _tmpCheckinAt = null;
            } else {
              _tmpCheckinAt = _cursor.getLong(_cursorIndexOfCheckinAt);
            }
            final boolean _tmpCheckedInByReception;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfCheckedInByReception);
            _tmpCheckedInByReception = _tmp != 0;
            _item = new RoomGuest(_tmpPhoneNumber,_tmpRoomNumber,_tmpMacAddress,_tmpGuestIp,_tmpConnectedAt,_tmpFirstName,_tmpLastName,_tmpRegisterNo,_tmpCheckinAt,_tmpCheckedInByReception);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, cont);
  }

  @Override
  public Object getPrimaryGuest(final String roomNumber, final Continuation<? super RoomGuest> cont) {
    // The primary guest is simply the first row SQLite returns for the room. With no ORDER BY, it
    // is not chosen by connectedAt, check-in time or any other column.
    final String _sql = "SELECT * FROM room_guests WHERE roomNumber = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, roomNumber);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<RoomGuest>() {
      @Override
      public RoomGuest call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfPhoneNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "phoneNumber");
          final int _cursorIndexOfRoomNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "roomNumber");
          final int _cursorIndexOfMacAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "macAddress");
          final int _cursorIndexOfGuestIp = CursorUtil.getColumnIndexOrThrow(_cursor, "guestIp");
          final int _cursorIndexOfConnectedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "connectedAt");
          final int _cursorIndexOfFirstName = CursorUtil.getColumnIndexOrThrow(_cursor, "firstName");
          final int _cursorIndexOfLastName = CursorUtil.getColumnIndexOrThrow(_cursor, "lastName");
          final int _cursorIndexOfRegisterNo = CursorUtil.getColumnIndexOrThrow(_cursor, "registerNo");
          final int _cursorIndexOfCheckinAt = CursorUtil.getColumnIndexOrThrow(_cursor, "checkinAt");
          final int _cursorIndexOfCheckedInByReception = CursorUtil.getColumnIndexOrThrow(_cursor, "checkedInByReception");
          final RoomGuest _result;
          if (_cursor.moveToFirst()) {
            final String _tmpPhoneNumber;
            _tmpPhoneNumber = _cursor.getString(_cursorIndexOfPhoneNumber);
            final String _tmpRoomNumber;
            _tmpRoomNumber = _cursor.getString(_cursorIndexOfRoomNumber);
            final String _tmpMacAddress;
            _tmpMacAddress = _cursor.getString(_cursorIndexOfMacAddress);
            final String _tmpGuestIp;
            _tmpGuestIp = _cursor.getString(_cursorIndexOfGuestIp);
            final long _tmpConnectedAt;
            _tmpConnectedAt = _cursor.getLong(_cursorIndexOfConnectedAt);
            final String _tmpFirstName;
            if (_cursor.isNull(_cursorIndexOfFirstName)) {
              _tmpFirstName = null;
            } else {
              _tmpFirstName = _cursor.getString(_cursorIndexOfFirstName);
            }
            final String _tmpLastName;
            if (_cursor.isNull(_cursorIndexOfLastName)) {
              _tmpLastName = null;
            } else {
              _tmpLastName = _cursor.getString(_cursorIndexOfLastName);
            }
            final String _tmpRegisterNo;
            if (_cursor.isNull(_cursorIndexOfRegisterNo)) {
              _tmpRegisterNo = null;
            } else {
              _tmpRegisterNo = _cursor.getString(_cursorIndexOfRegisterNo);
            }
            final Long _tmpCheckinAt;
            if (_cursor.isNull(_cursorIndexOfCheckinAt)) {
              _tmpCheckinAt = null;
            } else {
              _tmpCheckinAt = _cursor.getLong(_cursorIndexOfCheckinAt);
            }
            final boolean _tmpCheckedInByReception;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfCheckedInByReception);
            _tmpCheckedInByReception = _tmp != 0;
            _result = new RoomGuest(_tmpPhoneNumber,_tmpRoomNumber,_tmpMacAddress,_tmpGuestIp,_tmpConnectedAt,_tmpFirstName,_tmpLastName,_tmpRegisterNo,_tmpCheckinAt,_tmpCheckedInByReception);
          } else {
            // An empty room gives null, so callers must handle a room with no guests.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, cont);
  }

  @Override
  public Object transferRoomGuests(final String oldRoom, final String newRoom,
      final Continuation<? super Unit> cont) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The bind order follows the SQL rather than the parameter list: newRoom fills the SET
        // placeholder (1) and oldRoom fills the WHERE placeholder (2). For example, oldRoom "101"
        // and newRoom "205" rewrite every 101 row to 205.
        final SupportSQLiteStatement _stmt = __preparedStmtOfTransferRoomGuests.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, newRoom);
        _argIndex = 2;
        _stmt.bindString(_argIndex, oldRoom);
        try {
          __db.beginTransaction();
          try {
            // Every matching row moves in one UPDATE inside the transaction, so readers see either
            // all guests moved or none. Rows already in newRoom stay and are joined by the moved
            // ones.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfTransferRoomGuests.release(_stmt);
        }
      }
    }, cont);
  }

  @Override
  public Object removeAllGuestsFromRoom(final String roomNumber,
      final Continuation<? super Unit> cont) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // Removes every row for the room in a single DELETE; a room with no guests affects zero
        // rows and raises no error.
        final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveAllGuestsFromRoom.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, roomNumber);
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
          __preparedStmtOfRemoveAllGuestsFromRoom.release(_stmt);
        }
      }
    }, cont);
  }

  @Override
  public Object setReceptionDetails(final String phone, final String firstName,
      final String lastName, final String registerNo, final long checkinAt,
      final Continuation<? super Unit> cont) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfSetReceptionDetails.acquire();
        int _argIndex = 1;
        // A null name or register number is bound as NULL, which clears any value already stored
        // in that column rather than leaving it alone.
        if (firstName == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, firstName);
        }
        _argIndex = 2;
        if (lastName == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, lastName);
        }
        _argIndex = 3;
        if (registerNo == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, registerNo);
        }
        _argIndex = 4;
        // checkinAt is a primitive long here, so this path always stores a non-null check-in time,
        // while addGuest may store null.
        _stmt.bindLong(_argIndex, checkinAt);
        _argIndex = 5;
        // The phone goes last because the WHERE placeholder is fifth in the SQL. An unknown phone
        // updates no row and raises no error.
        _stmt.bindString(_argIndex, phone);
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
          // The shared statement is returned even when the update or the transaction throws, so
          // later calls can acquire it again.
          __preparedStmtOfSetReceptionDetails.release(_stmt);
        }
      }
    }, cont);
  }

  // No type converters are involved; the boolean and the nullable Long are converted inline above.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
