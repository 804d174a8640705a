/*
 * Keeps `hotel_rooms` rows for hotel rooms through Room, with each method returning the suspending
 * result of `CoroutinesRoom.execute`. Rows are added through an insert adapter, and the open flag,
 * the guest count and deletion are each changed by a shared statement keyed on roomNumber. Writes
 * run inside an explicit transaction, and reads run outside one with a `CancellationSignal`. The
 * boolean `isOpen` is stored as an integer: 1 or 0 on write, and any nonzero value reads back as
 * true.
 */
package in.fenvatia.fusionhotspot.data;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import androidx.room.CoroutinesRoom;

import kotlin.coroutines.Continuation;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;

import androidx.sqlite.db.SupportSQLiteStatement;

public final class HotelRoomDao_Impl implements HotelRoomDao {
  /**
   * Database used by all adapters, statements and queries here, and the one on which the write
   * methods begin and end transactions.
   */
  private final RoomDatabase __db;

  /**
   * Reused by `insertRoom` for every insert, binding the four columns in the order they are
   * listed.
   */
  private final EntityInsertionAdapter<HotelRoom> __insertionAdapterOfHotelRoom;

  /**
   * Each of these shared statements must be acquired, bound, run and then released so the next
   * call can reuse it.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateRoomStatus;

  private final SharedSQLiteStatement __preparedStmtOfUpdateGuestCount;

  private final SharedSQLiteStatement __preparedStmtOfDeleteRoom;

  public HotelRoomDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfHotelRoom = new EntityInsertionAdapter<HotelRoom>(__db) {
      @Override
      public String createQuery() {
        // No id column is involved. `OR REPLACE` makes an insert that clashes with an existing
        // row's unique key replace that row instead of failing.
        return "INSERT OR REPLACE INTO `hotel_rooms` (`roomNumber`,`registeredGuestCount`,`isOpen`,`createdAt`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final HotelRoom entity) {
        statement.bindString(1, entity.getRoomNumber());
        statement.bindLong(2, entity.getRegisteredGuestCount());
        // Booleans are bound as integers, so open becomes 1 and closed becomes 0.
        final int _tmp = entity.isOpen() ? 1 : 0;
        statement.bindLong(3, _tmp);
        statement.bindLong(4, entity.getCreatedAt());
      }
    };
    this.__preparedStmtOfUpdateRoomStatus = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Changes only the open flag of the matching room. An unknown roomNumber updates no rows
        // and raises no error.
        final String _query = "UPDATE hotel_rooms SET isOpen = ? WHERE roomNumber = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateGuestCount = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Sets the count to the given value instead of adding to it, so a caller wanting a change
        // of +1 must first read the current count.
        final String _query = "UPDATE hotel_rooms SET registeredGuestCount = ? WHERE roomNumber = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteRoom = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM hotel_rooms WHERE roomNumber = ?";
        return _query;
      }
    };
  }

  @Override
  public Object insertRoom(final HotelRoom room, Continuation<? super Unit> $completion) {
    // `true` marks this as write work. The insert runs inside a transaction that commits only if
    // `setTransactionSuccessful` is reached.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // Uses `insert`, not `insertAndReturnId`, so no row id reaches the caller and the method
          // resolves to `Unit`.
          __insertionAdapterOfHotelRoom.insert(room);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object updateRoomStatus(final String roomNumber, final boolean isOpen,
      Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateRoomStatus.acquire();
        // Converted here because the statement binds only integers. For example, `isOpen` false
        // binds 0.
        final int _tmp = isOpen ? 1 : 0;
        _stmt.bindLong(1, _tmp);
        _stmt.bindString(2, roomNumber);
        // The transaction is nested inside the try that releases the statement, so a failed update
        // still returns the statement for reuse.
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
          // Always runs after `endTransaction`, whether the update committed or rolled back.
          __preparedStmtOfUpdateRoomStatus.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object updateGuestCount(final String roomNumber, final int count,
      Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateGuestCount.acquire();
        // The count is bound first because its placeholder comes before roomNumber in the SQL.
        _stmt.bindLong(1, count);
        _stmt.bindString(2, roomNumber);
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
          __preparedStmtOfUpdateGuestCount.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteRoom(final String roomNumber, Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // Deleting a roomNumber that is not present changes no rows; guest rows in `guests` are
        // not touched by this statement.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteRoom.acquire();
        _stmt.bindString(1, roomNumber);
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
          __preparedStmtOfDeleteRoom.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object getAllRooms(final Continuation<? super List<HotelRoom>> $completion) {
    // Sorts by the stored roomNumber value. If the values are stored as text, "10" sorts before
    // "9".
    final String _sql = "SELECT * FROM hotel_rooms ORDER BY roomNumber ASC";
    // Acquired with no arguments and released in the callable's `finally` after the cursor is
    // closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<HotelRoom>>() {
      @Override
      public List<HotelRoom> call() throws Exception {
        // Runs the query outside a transaction, because the read was flagged `false` above.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfRoomNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "roomNumber");
          final int _cursorIndexOfRegisteredGuestCount = CursorUtil.getColumnIndexOrThrow(_cursor, "registeredGuestCount");
          final int _cursorIndexOfIsOpen = CursorUtil.getColumnIndexOrThrow(_cursor, "isOpen");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          // Sized to the row count; with no rooms the method returns an empty list.
          final List<HotelRoom> _result = new ArrayList<HotelRoom>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final HotelRoom _item;
            final String _tmpRoomNumber;
            _tmpRoomNumber = _cursor.getString(_cursorIndexOfRoomNumber);
            final int _tmpRegisteredGuestCount;
            _tmpRegisteredGuestCount = _cursor.getInt(_cursorIndexOfRegisteredGuestCount);
            final boolean _tmpIsOpen;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsOpen);
            // Any nonzero stored value reads as open, so 1 gives true and 0 gives false.
            _tmpIsOpen = _tmp != 0;
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            _item = new HotelRoom(_tmpRoomNumber,_tmpRegisteredGuestCount,_tmpIsOpen,_tmpCreatedAt);
            _result.add(_item);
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
  public Object getRoom(final String roomNumber, final Continuation<? super HotelRoom> $completion) {
    // `LIMIT 1` keeps the result to a single row, so at most one room is mapped.
    final String _sql = "SELECT * FROM hotel_rooms WHERE roomNumber = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindString(1, roomNumber);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<HotelRoom>() {
      @Override
      public HotelRoom call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfRoomNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "roomNumber");
          final int _cursorIndexOfRegisteredGuestCount = CursorUtil.getColumnIndexOrThrow(_cursor, "registeredGuestCount");
          final int _cursorIndexOfIsOpen = CursorUtil.getColumnIndexOrThrow(_cursor, "isOpen");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final HotelRoom _result;
          // No matching room leaves the cursor empty, and the `else` branch returns null.
          if (_cursor.moveToFirst()) {
            final String _tmpRoomNumber;
            _tmpRoomNumber = _cursor.getString(_cursorIndexOfRoomNumber);
            final int _tmpRegisteredGuestCount;
            _tmpRegisteredGuestCount = _cursor.getInt(_cursorIndexOfRegisteredGuestCount);
            final boolean _tmpIsOpen;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsOpen);
            _tmpIsOpen = _tmp != 0;
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            _result = new HotelRoom(_tmpRoomNumber,_tmpRegisteredGuestCount,_tmpIsOpen,_tmpCreatedAt);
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
   * Returns an empty list because every HotelRoom field is a String, int, boolean or long and is
   * converted in this class, so no type converters are registered.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
