/*
 * Stores, changes and reads guest rows in the `guests` table through Room, with each public method
 * returning the suspending result of `CoroutinesRoom.execute`. The constructor builds one insert
 * adapter, one update adapter and one shared delete statement, all bound to the same
 * `RoomDatabase`, and the write methods reuse them. Writes run as write work inside an explicit
 * transaction, and reads run outside one with a `CancellationSignal`. Every read maps cursor
 * columns to a `Guest` by column name, so the order of the `SELECT *` columns does not matter.
 */
package in.fenvatia.fusionhotspot.data;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.EntityDeletionOrUpdateAdapter;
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

public final class GuestDao_Impl implements GuestDao {
  /**
   * Database that every adapter, statement and query in this class is tied to; the write methods
   * open and close transactions on it.
   */
  private final RoomDatabase __db;

  /**
   * Built once in the constructor and reused by `insertGuest`, so its compiled statement is shared
   * across calls.
   */
  private final EntityInsertionAdapter<Guest> __insertionAdapterOfGuest;

  /**
   * Used only by `updateGuest`; it matches the row to change by the guest's id.
   */
  private final EntityDeletionOrUpdateAdapter<Guest> __updateAdapterOfGuest;

  /**
   * Shared delete statement; callers must `acquire` it before binding and `release` it afterwards
   * so that later calls can reuse it.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteGuest;

  public GuestDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfGuest = new EntityInsertionAdapter<Guest>(__db) {
      @Override
      public String createQuery() {
        // `nullif(?, 0)` turns an id of 0 into NULL, so a new guest built with id 0 is inserted
        // without an explicit id. `OR REPLACE` means a row that clashes with an existing unique
        // key deletes that row and takes its place instead of failing.
        return "INSERT OR REPLACE INTO `guests` (`id`,`mobileNumber`,`roomNumber`,`checkInDate`,`checkOutDate`,`maxDevices`,`speedProfile`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final Guest entity) {
        // Bind positions follow the column list above: 1 id, 2 mobileNumber, 3 roomNumber, 4
        // checkInDate, 5 checkOutDate, 6 maxDevices, 7 speedProfile.
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getMobileNumber());
        statement.bindString(3, entity.getRoomNumber());
        statement.bindLong(4, entity.getCheckInDate());
        statement.bindLong(5, entity.getCheckOutDate());
        statement.bindLong(6, entity.getMaxDevices());
        statement.bindString(7, entity.getSpeedProfile());
      }
    };
    this.__updateAdapterOfGuest = new EntityDeletionOrUpdateAdapter<Guest>(__db) {
      @Override
      public String createQuery() {
        // `OR ABORT` makes a constraint clash fail this statement. If no row has the given id,
        // nothing changes and no error is raised.
        return "UPDATE OR ABORT `guests` SET `id` = ?,`mobileNumber` = ?,`roomNumber` = ?,`checkInDate` = ?,`checkOutDate` = ?,`maxDevices` = ?,`speedProfile` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final Guest entity) {
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getMobileNumber());
        statement.bindString(3, entity.getRoomNumber());
        statement.bindLong(4, entity.getCheckInDate());
        statement.bindLong(5, entity.getCheckOutDate());
        statement.bindLong(6, entity.getMaxDevices());
        statement.bindString(7, entity.getSpeedProfile());
        // The id is bound a second time for the `WHERE` clause, so a guest with id 7 rewrites only
        // the row whose id is 7.
        statement.bindLong(8, entity.getId());
      }
    };
    this.__preparedStmtOfDeleteGuest = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM guests WHERE id = ?";
        return _query;
      }
    };
  }

  @Override
  public Object insertGuest(final Guest guest, final Continuation<? super Long> $completion) {
    // `true` marks this as write work for the database. The callable runs off the caller's thread,
    // and its return value resumes `$completion`.
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        // Putting `setTransactionSuccessful` before `endTransaction` in the `finally` block
        // commits the insert. If the insert throws, the flag is never set and the transaction
        // rolls back.
        __db.beginTransaction();
        try {
          // Returns the rowid of the inserted row, which is the id the database assigned when the
          // guest's id was 0.
          final Long _result = __insertionAdapterOfGuest.insertAndReturnId(guest);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object updateGuest(final Guest guest, Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // Runs the UPDATE for this one guest; the count of changed rows that `handle` returns is
          // not used.
          __updateAdapterOfGuest.handle(guest);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteGuest(final long id, Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The id is bound before the transaction opens. Deleting an id that is not in the table
        // changes no rows and does not fail.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteGuest.acquire();
        _stmt.bindLong(1, id);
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
          // Released in the outer `finally` so the shared statement goes back for reuse even when
          // the delete or the commit throws.
          __preparedStmtOfDeleteGuest.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object getAllGuests(final Continuation<? super List<Guest>> $completion) {
    final String _sql = "SELECT * FROM guests";
    // Acquired with 0 arguments because the SQL has no placeholders. It is released inside the
    // callable's `finally` once the rows have been read.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    // `false` marks this as read-only work, so no explicit transaction is opened.
    // `_cancellationSignal` lets a cancelled coroutine stop the running query.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Guest>>() {
      @Override
      public List<Guest> call() throws Exception {
        // The two trailing arguments ask for no copy of the cursor and pass no cancellation signal
        // to this raw query.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up once by name, before the loop starts.
          // `getColumnIndexOrThrow` throws if a column is missing from the result.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfMobileNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "mobileNumber");
          final int _cursorIndexOfRoomNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "roomNumber");
          final int _cursorIndexOfCheckInDate = CursorUtil.getColumnIndexOrThrow(_cursor, "checkInDate");
          final int _cursorIndexOfCheckOutDate = CursorUtil.getColumnIndexOrThrow(_cursor, "checkOutDate");
          final int _cursorIndexOfMaxDevices = CursorUtil.getColumnIndexOrThrow(_cursor, "maxDevices");
          final int _cursorIndexOfSpeedProfile = CursorUtil.getColumnIndexOrThrow(_cursor, "speedProfile");
          // The list is pre-sized to the row count; an empty table gives an empty list, never
          // null.
          final List<Guest> _result = new ArrayList<Guest>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Guest _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpMobileNumber;
            _tmpMobileNumber = _cursor.getString(_cursorIndexOfMobileNumber);
            final String _tmpRoomNumber;
            _tmpRoomNumber = _cursor.getString(_cursorIndexOfRoomNumber);
            final long _tmpCheckInDate;
            _tmpCheckInDate = _cursor.getLong(_cursorIndexOfCheckInDate);
            final long _tmpCheckOutDate;
            _tmpCheckOutDate = _cursor.getLong(_cursorIndexOfCheckOutDate);
            final int _tmpMaxDevices;
            _tmpMaxDevices = _cursor.getInt(_cursorIndexOfMaxDevices);
            final String _tmpSpeedProfile;
            _tmpSpeedProfile = _cursor.getString(_cursorIndexOfSpeedProfile);
            // Builds the Guest from the seven values in constructor order: id, mobileNumber,
            // roomNumber, checkInDate, checkOutDate, maxDevices, speedProfile.
            _item = new Guest(_tmpId,_tmpMobileNumber,_tmpRoomNumber,_tmpCheckInDate,_tmpCheckOutDate,_tmpMaxDevices,_tmpSpeedProfile);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed first, then the pooled query is released, on both the success
          // path and the exception path.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object getGuestById(final long id, final Continuation<? super Guest> $completion) {
    // `LIMIT 1` caps the result at one row, so at most one Guest is built.
    final String _sql = "SELECT * FROM guests WHERE id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindLong(1, id);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Guest>() {
      @Override
      public Guest call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfMobileNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "mobileNumber");
          final int _cursorIndexOfRoomNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "roomNumber");
          final int _cursorIndexOfCheckInDate = CursorUtil.getColumnIndexOrThrow(_cursor, "checkInDate");
          final int _cursorIndexOfCheckOutDate = CursorUtil.getColumnIndexOrThrow(_cursor, "checkOutDate");
          final int _cursorIndexOfMaxDevices = CursorUtil.getColumnIndexOrThrow(_cursor, "maxDevices");
          final int _cursorIndexOfSpeedProfile = CursorUtil.getColumnIndexOrThrow(_cursor, "speedProfile");
          final Guest _result;
          // `moveToFirst` returns false when no row has this id, so the method's result is null
          // rather than an exception.
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpMobileNumber;
            _tmpMobileNumber = _cursor.getString(_cursorIndexOfMobileNumber);
            final String _tmpRoomNumber;
            _tmpRoomNumber = _cursor.getString(_cursorIndexOfRoomNumber);
            final long _tmpCheckInDate;
            _tmpCheckInDate = _cursor.getLong(_cursorIndexOfCheckInDate);
            final long _tmpCheckOutDate;
            _tmpCheckOutDate = _cursor.getLong(_cursorIndexOfCheckOutDate);
            final int _tmpMaxDevices;
            _tmpMaxDevices = _cursor.getInt(_cursorIndexOfMaxDevices);
            final String _tmpSpeedProfile;
            _tmpSpeedProfile = _cursor.getString(_cursorIndexOfSpeedProfile);
            _result = new Guest(_tmpId,_tmpMobileNumber,_tmpRoomNumber,_tmpCheckInDate,_tmpCheckOutDate,_tmpMaxDevices,_tmpSpeedProfile);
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
  public Object getGuestByMobile(final String mobileNumber,
      final Continuation<? super Guest> $completion) {
    // Matches on mobileNumber. If several guests share a number, `LIMIT 1` picks one of them, and
    // because the query has no `ORDER BY` the SQL does not fix which one.
    final String _sql = "SELECT * FROM guests WHERE mobileNumber = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // The number is bound as text, so an equal string must be stored for a row to match.
    _statement.bindString(1, mobileNumber);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Guest>() {
      @Override
      public Guest call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfMobileNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "mobileNumber");
          final int _cursorIndexOfRoomNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "roomNumber");
          final int _cursorIndexOfCheckInDate = CursorUtil.getColumnIndexOrThrow(_cursor, "checkInDate");
          final int _cursorIndexOfCheckOutDate = CursorUtil.getColumnIndexOrThrow(_cursor, "checkOutDate");
          final int _cursorIndexOfMaxDevices = CursorUtil.getColumnIndexOrThrow(_cursor, "maxDevices");
          final int _cursorIndexOfSpeedProfile = CursorUtil.getColumnIndexOrThrow(_cursor, "speedProfile");
          final Guest _result;
          // An unknown mobile number leaves the cursor empty, and this path returns null.
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpMobileNumber;
            _tmpMobileNumber = _cursor.getString(_cursorIndexOfMobileNumber);
            final String _tmpRoomNumber;
            _tmpRoomNumber = _cursor.getString(_cursorIndexOfRoomNumber);
            final long _tmpCheckInDate;
            _tmpCheckInDate = _cursor.getLong(_cursorIndexOfCheckInDate);
            final long _tmpCheckOutDate;
            _tmpCheckOutDate = _cursor.getLong(_cursorIndexOfCheckOutDate);
            final int _tmpMaxDevices;
            _tmpMaxDevices = _cursor.getInt(_cursorIndexOfMaxDevices);
            final String _tmpSpeedProfile;
            _tmpSpeedProfile = _cursor.getString(_cursorIndexOfSpeedProfile);
            _result = new Guest(_tmpId,_tmpMobileNumber,_tmpRoomNumber,_tmpCheckInDate,_tmpCheckOutDate,_tmpMaxDevices,_tmpSpeedProfile);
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
   * Returns an empty list because every Guest field maps directly to a long, int or String column,
   * so no type converters are needed.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
