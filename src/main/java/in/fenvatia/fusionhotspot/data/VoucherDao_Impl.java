/*
 * Stores, updates and reads voucher rows in the `vouchers` table of a Room database, as the
 * implementation of VoucherDao. Every method takes a Kotlin Continuation and hands a Callable to
 * CoroutinesRoom.execute, which runs the database work away from the caller and resumes the
 * continuation with the Callable's result. The writes are insertAll, markUsed, markExpired and
 * deleteBatchUnused; they pass true for the transaction flag and run inside beginTransaction,
 * setTransactionSuccessful and endTransaction. The reads pass false together with a
 * CancellationSignal, bind their arguments before execute is called, and map each cursor row into
 * a Voucher through its thirteen-argument constructor, turning SQL NULL into Java null for the
 * nullable columns. One insertion adapter and three reusable update/delete statements are built in
 * the constructor and shared by every later call.
 */
package in.fenvatia.fusionhotspot.data;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import androidx.room.util.DBUtil;
import androidx.room.util.CursorUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

import androidx.room.CoroutinesRoom;

/**
 * The warnings suppressed here cover the raw and deprecated library calls used throughout the
 * class; they do not change how any query behaves.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class VoucherDao_Impl implements VoucherDao {
  // The database that owns every statement below; each Callable also uses it to open transactions
  // and to run its cursor query.
  private final RoomDatabase __db;

  // Writes complete Voucher rows for insertAll. With INSERT OR ABORT, a row that breaks a table
  // constraint makes the insert throw, and insertAll then rolls back the whole list.
  private final EntityInsertionAdapter<Voucher> __insertionAdapterOfVoucher;

  // Shared UPDATE used by markUsed; it is acquired and released on every call instead of being
  // rebuilt each time.
  private final SharedSQLiteStatement __preparedStmtOfMarkUsed;

  // Shared UPDATE used by markExpired, handled with the same acquire/release pattern as the
  // markUsed statement.
  private final SharedSQLiteStatement __preparedStmtOfMarkExpired;

  // Shared DELETE used by deleteBatchUnused, handled with the same acquire/release pattern.
  private final SharedSQLiteStatement __preparedStmtOfDeleteBatchUnused;

  // Only builds the adapter and statement holders around the given database; no SQL runs until one
  // of the DAO methods is called.
  public VoucherDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfVoucher = new EntityInsertionAdapter<Voucher>(__db) {
      @Override
      public String createQuery() {
        // The thirteen column names are listed in the same order as the bind indices 1 to 13 in
        // bind below. Adding or moving a column means changing both places, or values land in the
        // wrong columns.
        return "INSERT OR ABORT INTO `vouchers` (`code`,`batchId`,`seriesPrefix`,`serviceProfile`,`validTill`,`dataLimitMb`,`uptimeLimitMin`,`status`,`usedByPhone`,`usedByMac`,`usedAt`,`createdAt`,`createdBy`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Fills one INSERT for one entity. Code, batchId, seriesPrefix, serviceProfile, status and
      // createdBy go through bindString without a null check, and createdAt is a primitive long,
      // so these fields must hold values. Every other field is boxed and is checked for null
      // before binding.
      @Override
      public void bind(final SupportSQLiteStatement statement,
          final Voucher entity) {
        statement.bindString(1, entity.getCode());
        statement.bindString(2, entity.getBatchId());
        statement.bindString(3, entity.getSeriesPrefix());
        statement.bindString(4, entity.getServiceProfile());
        // The null check must come before bindLong, because unboxing a null Long to pass it would
        // throw NullPointerException. A null validTill is stored as SQL NULL, and
        // countUnusedActive counts a NULL validTill as still valid.
        if (entity.getValidTill() == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, entity.getValidTill());
        }
        if (entity.getDataLimitMb() == null) {
          statement.bindNull(6);
        } else {
          // The Integer limit is widened to long for binding; findFiltered and the other reads
          // turn it back into an Integer with getInt.
          statement.bindLong(6, entity.getDataLimitMb());
        }
        if (entity.getUptimeLimitMin() == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, entity.getUptimeLimitMin());
        }
        // Status is stored as free text. The statements below write the literals 'USED' and
        // 'EXPIRED' and filter on 'UNUSED', so inserted rows must use those exact spellings for
        // the counts and the batch delete to match them.
        statement.bindString(8, entity.getStatus());
        if (entity.getUsedByPhone() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getUsedByPhone());
        }
        if (entity.getUsedByMac() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getUsedByMac());
        }
        if (entity.getUsedAt() == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, entity.getUsedAt());
        }
        // createdAt has no null branch because it is a primitive long. listAll and findFiltered
        // sort on it, newest first.
        statement.bindLong(12, entity.getCreatedAt());
        statement.bindString(13, entity.getCreatedBy());
      }
    };
    // Marks one voucher as used. The four placeholders are phone, mac, timestamp and code, in that
    // order, matching the bind indices in markUsed.
    this.__preparedStmtOfMarkUsed = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The 'USED' status is written as a literal, so the caller cannot set any other status
        // through this statement.
        final String _query = "UPDATE vouchers SET status = 'USED', usedByPhone = ?, usedByMac = ?, usedAt = ? WHERE code = ?";
        return _query;
      }
    };
    // Changes only the status of one code. Any usedByPhone, usedByMac or usedAt values already on
    // the row are left as they are.
    this.__preparedStmtOfMarkExpired = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE vouchers SET status = 'EXPIRED' WHERE code = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteBatchUnused = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Deletes only rows of the batch that are still 'UNUSED'; rows marked 'USED' or 'EXPIRED'
        // in the same batch stay in the table.
        final String _query = "DELETE FROM vouchers WHERE batchId = ? AND status = 'UNUSED'";
        return _query;
      }
    };
  }

  // Inserts the whole list in one transaction. If any row throws, setTransactionSuccessful is
  // never reached, endTransaction rolls the transaction back, and none of the list is kept. An
  // empty list commits a transaction that changed nothing.
  @Override
  public Object insertAll(final List<Voucher> vouchers,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The transaction is opened inside the Callable so it begins on the thread where
        // CoroutinesRoom.execute runs the work.
        __db.beginTransaction();
        try {
          // The adapter binds and executes its INSERT once for each voucher in the list, in list
          // order.
          __insertionAdapterOfVoucher.insert(vouchers);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          // Running endTransaction in finally closes the transaction on both success and failure;
          // without the earlier setTransactionSuccessful it rolls back.
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Sets a voucher to 'USED' and records who used it and when. Phone and mac may be null and are
  // then stored as SQL NULL. If no row has the given code, zero rows change and the call still
  // completes without an error.
  @Override
  public Object markUsed(final String code, final String phone, final String mac, final long ts,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The acquired statement is shared. The outer finally hands it back through release, even
        // when binding or execution throws, so later markUsed calls can reuse it.
        final SupportSQLiteStatement _stmt = __preparedStmtOfMarkUsed.acquire();
        int _argIndex = 1;
        if (phone == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, phone);
        }
        // Indices follow the order of the placeholders in the SQL. For example markUsed("ABC",
        // null, "aa:bb", 1000) binds NULL, 'aa:bb', 1000 and 'ABC' to positions 1 to 4.
        _argIndex = 2;
        if (mac == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, mac);
        }
        _argIndex = 3;
        _stmt.bindLong(_argIndex, ts);
        _argIndex = 4;
        // Code is bound with bindString and has no null branch, so a code is required.
        _stmt.bindString(_argIndex, code);
        // The try blocks are nested so the transaction ends before the statement is released; a
        // failure in either step still runs both finally blocks.
        try {
          __db.beginTransaction();
          try {
            // The number of changed rows returned here is discarded, so callers cannot tell a
            // match from a missing code.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfMarkUsed.release(_stmt);
        }
      }
    }, $completion);
  }

  // Sets one voucher's status to 'EXPIRED' inside its own transaction. A code that matches no row
  // changes nothing and raises no error.
  @Override
  public Object markExpired(final String code, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // Acquired here and released in the outer finally, the same ownership rule as in markUsed.
        final SupportSQLiteStatement _stmt = __preparedStmtOfMarkExpired.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, code);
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
          __preparedStmtOfMarkExpired.release(_stmt);
        }
      }
    }, $completion);
  }

  // Removes the unused vouchers of one batch in a single statement and transaction. Calling it
  // again, or for a batch that has no unused rows, deletes nothing.
  @Override
  public Object deleteBatchUnused(final String batchId,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteBatchUnused.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, batchId);
        try {
          __db.beginTransaction();
          try {
            // All matching rows are deleted by this one statement, so the transaction commits
            // either the whole batch deletion or none of it.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteBatchUnused.release(_stmt);
        }
      }
    }, $completion);
  }

  // Looks up a single voucher by code and resumes with it, or with null when no row matches. LIMIT
  // 1 means at most one row is read even if several rows shared a code.
  @Override
  public Object getByCode(final String code, final Continuation<? super Voucher> $completion) {
    final String _sql = "SELECT * FROM vouchers WHERE code = ? LIMIT 1";
    // The query object is taken and bound on the caller's thread, before execute runs. It is
    // released in the finally block inside the Callable, after the cursor is done with it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, code);
    // The signal is handed to CoroutinesRoom.execute so that cancelling the calling coroutine can
    // also cancel the running query.
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Voucher>() {
      @Override
      public Voucher call() throws Exception {
        // Runs the bound query without copying the cursor and without a cancellation hook of its
        // own.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // The column positions are looked up once by name before reading any row.
          // getColumnIndexOrThrow throws if a column is missing, rather than reading the wrong
          // position.
          final int _cursorIndexOfCode = CursorUtil.getColumnIndexOrThrow(_cursor, "code");
          final int _cursorIndexOfBatchId = CursorUtil.getColumnIndexOrThrow(_cursor, "batchId");
          final int _cursorIndexOfSeriesPrefix = CursorUtil.getColumnIndexOrThrow(_cursor, "seriesPrefix");
          final int _cursorIndexOfServiceProfile = CursorUtil.getColumnIndexOrThrow(_cursor, "serviceProfile");
          final int _cursorIndexOfValidTill = CursorUtil.getColumnIndexOrThrow(_cursor, "validTill");
          final int _cursorIndexOfDataLimitMb = CursorUtil.getColumnIndexOrThrow(_cursor, "dataLimitMb");
          final int _cursorIndexOfUptimeLimitMin = CursorUtil.getColumnIndexOrThrow(_cursor, "uptimeLimitMin");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfUsedByPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "usedByPhone");
          final int _cursorIndexOfUsedByMac = CursorUtil.getColumnIndexOrThrow(_cursor, "usedByMac");
          final int _cursorIndexOfUsedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "usedAt");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfCreatedBy = CursorUtil.getColumnIndexOrThrow(_cursor, "createdBy");
          final Voucher _result;
          // moveToFirst returns false on an empty result, and that is the only path that produces
          // the null result.
          if (_cursor.moveToFirst()) {
            final String _tmpCode;
            _tmpCode = _cursor.getString(_cursorIndexOfCode);
            final String _tmpBatchId;
            _tmpBatchId = _cursor.getString(_cursorIndexOfBatchId);
            final String _tmpSeriesPrefix;
            _tmpSeriesPrefix = _cursor.getString(_cursorIndexOfSeriesPrefix);
            final String _tmpServiceProfile;
            _tmpServiceProfile = _cursor.getString(_cursorIndexOfServiceProfile);
            final Long _tmpValidTill;
            // isNull must be checked first because getLong on a NULL column yields a number, and a
            // stored NULL could then not be told apart from a real value.
            if (_cursor.isNull(_cursorIndexOfValidTill)) {
              _tmpValidTill = null;
            } else {
              _tmpValidTill = _cursor.getLong(_cursorIndexOfValidTill);
            }
            final Integer _tmpDataLimitMb;
            if (_cursor.isNull(_cursorIndexOfDataLimitMb)) {
              _tmpDataLimitMb = null;
            } else {
              // getInt reads the column as a 32-bit int; the value is then boxed into the Integer
              // that the Voucher constructor takes.
              _tmpDataLimitMb = _cursor.getInt(_cursorIndexOfDataLimitMb);
            }
            final Integer _tmpUptimeLimitMin;
            if (_cursor.isNull(_cursorIndexOfUptimeLimitMin)) {
              _tmpUptimeLimitMin = null;
            } else {
              _tmpUptimeLimitMin = _cursor.getInt(_cursorIndexOfUptimeLimitMin);
            }
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final String _tmpUsedByPhone;
            if (_cursor.isNull(_cursorIndexOfUsedByPhone)) {
              _tmpUsedByPhone = null;
            } else {
              _tmpUsedByPhone = _cursor.getString(_cursorIndexOfUsedByPhone);
            }
            final String _tmpUsedByMac;
            if (_cursor.isNull(_cursorIndexOfUsedByMac)) {
              _tmpUsedByMac = null;
            } else {
              _tmpUsedByMac = _cursor.getString(_cursorIndexOfUsedByMac);
            }
            final Long _tmpUsedAt;
            if (_cursor.isNull(_cursorIndexOfUsedAt)) {
              _tmpUsedAt = null;
            } else {
              _tmpUsedAt = _cursor.getLong(_cursorIndexOfUsedAt);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final String _tmpCreatedBy;
            _tmpCreatedBy = _cursor.getString(_cursorIndexOfCreatedBy);
            // The arguments are passed in the constructor's positional order. Voucher's
            // constructor and this call must change together, or fields get swapped without any
            // compile error where the types match.
            _result = new Voucher(_tmpCode,_tmpBatchId,_tmpSeriesPrefix,_tmpServiceProfile,_tmpValidTill,_tmpDataLimitMb,_tmpUptimeLimitMin,_tmpStatus,_tmpUsedByPhone,_tmpUsedByMac,_tmpUsedAt,_tmpCreatedAt,_tmpCreatedBy);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // The cursor is closed before the query is released, and both happen in finally so they
          // run even if the mapping above throws.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns every voucher of a batch, sorted by code as text in ascending order. A batch with no
  // rows gives an empty list, not null.
  @Override
  public Object listByBatch(final String batchId,
      final Continuation<? super List<Voucher>> $completion) {
    final String _sql = "SELECT * FROM vouchers WHERE batchId = ? ORDER BY code ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, batchId);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Voucher>>() {
      @Override
      public List<Voucher> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfCode = CursorUtil.getColumnIndexOrThrow(_cursor, "code");
          final int _cursorIndexOfBatchId = CursorUtil.getColumnIndexOrThrow(_cursor, "batchId");
          final int _cursorIndexOfSeriesPrefix = CursorUtil.getColumnIndexOrThrow(_cursor, "seriesPrefix");
          final int _cursorIndexOfServiceProfile = CursorUtil.getColumnIndexOrThrow(_cursor, "serviceProfile");
          final int _cursorIndexOfValidTill = CursorUtil.getColumnIndexOrThrow(_cursor, "validTill");
          final int _cursorIndexOfDataLimitMb = CursorUtil.getColumnIndexOrThrow(_cursor, "dataLimitMb");
          final int _cursorIndexOfUptimeLimitMin = CursorUtil.getColumnIndexOrThrow(_cursor, "uptimeLimitMin");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfUsedByPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "usedByPhone");
          final int _cursorIndexOfUsedByMac = CursorUtil.getColumnIndexOrThrow(_cursor, "usedByMac");
          final int _cursorIndexOfUsedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "usedAt");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfCreatedBy = CursorUtil.getColumnIndexOrThrow(_cursor, "createdBy");
          // The list is created with room for exactly the number of rows in the cursor, so adding
          // the rows does not need to grow it.
          final List<Voucher> _result = new ArrayList<Voucher>(_cursor.getCount());
          // A fresh cursor sits before its first row, so moveToNext visits each row once and the
          // loop stops after the last one.
          while (_cursor.moveToNext()) {
            final Voucher _item;
            final String _tmpCode;
            _tmpCode = _cursor.getString(_cursorIndexOfCode);
            final String _tmpBatchId;
            _tmpBatchId = _cursor.getString(_cursorIndexOfBatchId);
            final String _tmpSeriesPrefix;
            _tmpSeriesPrefix = _cursor.getString(_cursorIndexOfSeriesPrefix);
            final String _tmpServiceProfile;
            _tmpServiceProfile = _cursor.getString(_cursorIndexOfServiceProfile);
            final Long _tmpValidTill;
            if (_cursor.isNull(_cursorIndexOfValidTill)) {
              _tmpValidTill = null;
            } else {
              _tmpValidTill = _cursor.getLong(_cursorIndexOfValidTill);
            }
            final Integer _tmpDataLimitMb;
            if (_cursor.isNull(_cursorIndexOfDataLimitMb)) {
              _tmpDataLimitMb = null;
            } else {
              _tmpDataLimitMb = _cursor.getInt(_cursorIndexOfDataLimitMb);
            }
            final Integer _tmpUptimeLimitMin;
            if (_cursor.isNull(_cursorIndexOfUptimeLimitMin)) {
              _tmpUptimeLimitMin = null;
            } else {
              _tmpUptimeLimitMin = _cursor.getInt(_cursorIndexOfUptimeLimitMin);
            }
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final String _tmpUsedByPhone;
            if (_cursor.isNull(_cursorIndexOfUsedByPhone)) {
              _tmpUsedByPhone = null;
            } else {
              _tmpUsedByPhone = _cursor.getString(_cursorIndexOfUsedByPhone);
            }
            final String _tmpUsedByMac;
            if (_cursor.isNull(_cursorIndexOfUsedByMac)) {
              _tmpUsedByMac = null;
            } else {
              _tmpUsedByMac = _cursor.getString(_cursorIndexOfUsedByMac);
            }
            final Long _tmpUsedAt;
            if (_cursor.isNull(_cursorIndexOfUsedAt)) {
              _tmpUsedAt = null;
            } else {
              _tmpUsedAt = _cursor.getLong(_cursorIndexOfUsedAt);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final String _tmpCreatedBy;
            _tmpCreatedBy = _cursor.getString(_cursorIndexOfCreatedBy);
            // Built with the same field order and null handling as in getByCode.
            _item = new Voucher(_tmpCode,_tmpBatchId,_tmpSeriesPrefix,_tmpServiceProfile,_tmpValidTill,_tmpDataLimitMb,_tmpUptimeLimitMin,_tmpStatus,_tmpUsedByPhone,_tmpUsedByMac,_tmpUsedAt,_tmpCreatedAt,_tmpCreatedBy);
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

  // Counts the vouchers of one batch whose status is exactly 'USED'. COUNT(*) always returns one
  // row, so an unknown batch gives 0 through getInt.
  @Override
  public Object countUsedInBatch(final String batchId,
      final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM vouchers WHERE batchId = ? AND status = 'USED'";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, batchId);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            final int _tmp;
            // Column 0 is read directly because the query has only the single COUNT(*) column.
            _tmp = _cursor.getInt(0);
            _result = _tmp;
          } else {
            // This branch only runs if the cursor has no row at all; the result is then reported
            // as 0.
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

  // Counts every row in the table whatever its status. The query has no placeholders, so it is
  // acquired with zero arguments.
  @Override
  public Object countAll(final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM vouchers";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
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

  // Counts the rows whose status equals the given text exactly. Because the comparison is plain
  // equality, a differently cased spelling counts nothing.
  @Override
  public Object countByStatus(final String status,
      final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM vouchers WHERE status = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, status);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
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

  // Counts 'UNUSED' vouchers that have not run out by now. With now = 1000: a row with validTill
  // NULL counts, 1500 counts, 1000 does not (the test is strictly greater), and 900 does not.
  // Nothing here changes any status; the time test alone leaves out unused rows past their
  // validTill.
  @Override
  public Object countUnusedActive(final long now, final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM vouchers WHERE status = 'UNUSED' AND (validTill IS NULL OR validTill > ?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Now must use the same time unit and origin as the stored validTill values, since the two are
    // compared directly as numbers.
    _statement.bindLong(_argIndex, now);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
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

  // Returns one page of vouchers, newest first, optionally filtered by status and by series
  // prefix; passing null for a filter turns it off. For example status "USED" with seriesPrefix
  // null returns all used vouchers, and limit 20 with offset 40 gives the third page of twenty.
  @Override
  public Object findFiltered(final String status, final String seriesPrefix, final int limit,
      final int offset, final Continuation<? super List<Voucher>> $completion) {
    // Each filter uses two placeholders, one for the IS NULL test and one for the comparison. When
    // the argument is NULL the first test is true, so that part of the WHERE clause matches every
    // row.
    final String _sql = "SELECT * FROM vouchers WHERE (? IS NULL OR status = ?) AND (? IS NULL OR seriesPrefix = ?) ORDER BY createdAt DESC LIMIT ? OFFSET ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 6);
    int _argIndex = 1;
    // Positions 1 and 2 must both carry status, and positions 3 and 4 both carry seriesPrefix, or
    // the on/off test and the comparison would disagree.
    if (status == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, status);
    }
    _argIndex = 2;
    if (status == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, status);
    }
    _argIndex = 3;
    if (seriesPrefix == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, seriesPrefix);
    }
    _argIndex = 4;
    if (seriesPrefix == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, seriesPrefix);
    }
    _argIndex = 5;
    // The int limit and offset are widened to long. SQLite treats a negative LIMIT as no upper
    // bound, so a negative limit returns every remaining row.
    _statement.bindLong(_argIndex, limit);
    _argIndex = 6;
    _statement.bindLong(_argIndex, offset);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Voucher>>() {
      @Override
      public List<Voucher> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfCode = CursorUtil.getColumnIndexOrThrow(_cursor, "code");
          final int _cursorIndexOfBatchId = CursorUtil.getColumnIndexOrThrow(_cursor, "batchId");
          final int _cursorIndexOfSeriesPrefix = CursorUtil.getColumnIndexOrThrow(_cursor, "seriesPrefix");
          final int _cursorIndexOfServiceProfile = CursorUtil.getColumnIndexOrThrow(_cursor, "serviceProfile");
          final int _cursorIndexOfValidTill = CursorUtil.getColumnIndexOrThrow(_cursor, "validTill");
          final int _cursorIndexOfDataLimitMb = CursorUtil.getColumnIndexOrThrow(_cursor, "dataLimitMb");
          final int _cursorIndexOfUptimeLimitMin = CursorUtil.getColumnIndexOrThrow(_cursor, "uptimeLimitMin");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfUsedByPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "usedByPhone");
          final int _cursorIndexOfUsedByMac = CursorUtil.getColumnIndexOrThrow(_cursor, "usedByMac");
          final int _cursorIndexOfUsedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "usedAt");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfCreatedBy = CursorUtil.getColumnIndexOrThrow(_cursor, "createdBy");
          // Rows are mapped exactly as in listByBatch; an empty page, for example an offset past
          // the last row, gives an empty list.
          final List<Voucher> _result = new ArrayList<Voucher>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Voucher _item;
            final String _tmpCode;
            _tmpCode = _cursor.getString(_cursorIndexOfCode);
            final String _tmpBatchId;
            _tmpBatchId = _cursor.getString(_cursorIndexOfBatchId);
            final String _tmpSeriesPrefix;
            _tmpSeriesPrefix = _cursor.getString(_cursorIndexOfSeriesPrefix);
            final String _tmpServiceProfile;
            _tmpServiceProfile = _cursor.getString(_cursorIndexOfServiceProfile);
            final Long _tmpValidTill;
            if (_cursor.isNull(_cursorIndexOfValidTill)) {
              _tmpValidTill = null;
            } else {
              _tmpValidTill = _cursor.getLong(_cursorIndexOfValidTill);
            }
            final Integer _tmpDataLimitMb;
            if (_cursor.isNull(_cursorIndexOfDataLimitMb)) {
              _tmpDataLimitMb = null;
            } else {
              _tmpDataLimitMb = _cursor.getInt(_cursorIndexOfDataLimitMb);
            }
            final Integer _tmpUptimeLimitMin;
            if (_cursor.isNull(_cursorIndexOfUptimeLimitMin)) {
              _tmpUptimeLimitMin = null;
            } else {
              _tmpUptimeLimitMin = _cursor.getInt(_cursorIndexOfUptimeLimitMin);
            }
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final String _tmpUsedByPhone;
            if (_cursor.isNull(_cursorIndexOfUsedByPhone)) {
              _tmpUsedByPhone = null;
            } else {
              _tmpUsedByPhone = _cursor.getString(_cursorIndexOfUsedByPhone);
            }
            final String _tmpUsedByMac;
            if (_cursor.isNull(_cursorIndexOfUsedByMac)) {
              _tmpUsedByMac = null;
            } else {
              _tmpUsedByMac = _cursor.getString(_cursorIndexOfUsedByMac);
            }
            final Long _tmpUsedAt;
            if (_cursor.isNull(_cursorIndexOfUsedAt)) {
              _tmpUsedAt = null;
            } else {
              _tmpUsedAt = _cursor.getLong(_cursorIndexOfUsedAt);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final String _tmpCreatedBy;
            _tmpCreatedBy = _cursor.getString(_cursorIndexOfCreatedBy);
            _item = new Voucher(_tmpCode,_tmpBatchId,_tmpSeriesPrefix,_tmpServiceProfile,_tmpValidTill,_tmpDataLimitMb,_tmpUptimeLimitMin,_tmpStatus,_tmpUsedByPhone,_tmpUsedByMac,_tmpUsedAt,_tmpCreatedAt,_tmpCreatedBy);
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

  // Returns one page of all vouchers, newest first. For example limit 50 with offset 100 returns
  // rows 101 to 150 in that order. Rows with equal createdAt have no order fixed by the query, so
  // their relative order between pages is not set by this code.
  @Override
  public Object listAll(final int limit, final int offset,
      final Continuation<? super List<Voucher>> $completion) {
    final String _sql = "SELECT * FROM vouchers ORDER BY createdAt DESC LIMIT ? OFFSET ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // The binding order must match the placeholders: limit first, then offset.
    _statement.bindLong(_argIndex, limit);
    _argIndex = 2;
    _statement.bindLong(_argIndex, offset);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Voucher>>() {
      @Override
      public List<Voucher> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfCode = CursorUtil.getColumnIndexOrThrow(_cursor, "code");
          final int _cursorIndexOfBatchId = CursorUtil.getColumnIndexOrThrow(_cursor, "batchId");
          final int _cursorIndexOfSeriesPrefix = CursorUtil.getColumnIndexOrThrow(_cursor, "seriesPrefix");
          final int _cursorIndexOfServiceProfile = CursorUtil.getColumnIndexOrThrow(_cursor, "serviceProfile");
          final int _cursorIndexOfValidTill = CursorUtil.getColumnIndexOrThrow(_cursor, "validTill");
          final int _cursorIndexOfDataLimitMb = CursorUtil.getColumnIndexOrThrow(_cursor, "dataLimitMb");
          final int _cursorIndexOfUptimeLimitMin = CursorUtil.getColumnIndexOrThrow(_cursor, "uptimeLimitMin");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfUsedByPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "usedByPhone");
          final int _cursorIndexOfUsedByMac = CursorUtil.getColumnIndexOrThrow(_cursor, "usedByMac");
          final int _cursorIndexOfUsedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "usedAt");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfCreatedBy = CursorUtil.getColumnIndexOrThrow(_cursor, "createdBy");
          // Rows are mapped exactly as in the other list queries, with the same null handling for
          // each nullable column.
          final List<Voucher> _result = new ArrayList<Voucher>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Voucher _item;
            final String _tmpCode;
            _tmpCode = _cursor.getString(_cursorIndexOfCode);
            final String _tmpBatchId;
            _tmpBatchId = _cursor.getString(_cursorIndexOfBatchId);
            final String _tmpSeriesPrefix;
            _tmpSeriesPrefix = _cursor.getString(_cursorIndexOfSeriesPrefix);
            final String _tmpServiceProfile;
            _tmpServiceProfile = _cursor.getString(_cursorIndexOfServiceProfile);
            final Long _tmpValidTill;
            if (_cursor.isNull(_cursorIndexOfValidTill)) {
              _tmpValidTill = null;
            } else {
              _tmpValidTill = _cursor.getLong(_cursorIndexOfValidTill);
            }
            final Integer _tmpDataLimitMb;
            if (_cursor.isNull(_cursorIndexOfDataLimitMb)) {
              _tmpDataLimitMb = null;
            } else {
              _tmpDataLimitMb = _cursor.getInt(_cursorIndexOfDataLimitMb);
            }
            final Integer _tmpUptimeLimitMin;
            if (_cursor.isNull(_cursorIndexOfUptimeLimitMin)) {
              _tmpUptimeLimitMin = null;
            } else {
              _tmpUptimeLimitMin = _cursor.getInt(_cursorIndexOfUptimeLimitMin);
            }
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final String _tmpUsedByPhone;
            if (_cursor.isNull(_cursorIndexOfUsedByPhone)) {
              _tmpUsedByPhone = null;
            } else {
              _tmpUsedByPhone = _cursor.getString(_cursorIndexOfUsedByPhone);
            }
            final String _tmpUsedByMac;
            if (_cursor.isNull(_cursorIndexOfUsedByMac)) {
              _tmpUsedByMac = null;
            } else {
              _tmpUsedByMac = _cursor.getString(_cursorIndexOfUsedByMac);
            }
            final Long _tmpUsedAt;
            if (_cursor.isNull(_cursorIndexOfUsedAt)) {
              _tmpUsedAt = null;
            } else {
              _tmpUsedAt = _cursor.getLong(_cursorIndexOfUsedAt);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final String _tmpCreatedBy;
            _tmpCreatedBy = _cursor.getString(_cursorIndexOfCreatedBy);
            _item = new Voucher(_tmpCode,_tmpBatchId,_tmpSeriesPrefix,_tmpServiceProfile,_tmpValidTill,_tmpDataLimitMb,_tmpUptimeLimitMin,_tmpStatus,_tmpUsedByPhone,_tmpUsedByMac,_tmpUsedAt,_tmpCreatedAt,_tmpCreatedBy);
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

  // Returns an empty list because every column maps directly to a String, Long, Integer or long,
  // so no type converters are needed.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
