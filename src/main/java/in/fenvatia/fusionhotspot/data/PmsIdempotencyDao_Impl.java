/*
 * Keeps cached response JSON keyed by an idempotency key in the pms_idempotency SQLite table, and
 * exposes it as suspending calls through Room's coroutine bridge. insert writes one row with
 * INSERT OR REPLACE, so a row that conflicts on a unique constraint is replaced rather than making
 * the insert fail. get reads back at most one row for a key, or null. deleteOlderThan prunes rows
 * whose createdAt is below a cutoff. Both writes run inside a begin/success/end transaction on
 * Room's transactional path, while the read runs on the query path with a cancellation signal.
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

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

import androidx.room.CoroutinesRoom;

@SuppressWarnings({"unchecked", "deprecation"})
public final class PmsIdempotencyDao_Impl implements PmsIdempotencyDao {
  private final RoomDatabase __db;

  // Reusable insert that binds an entity's three fields to the three placeholders in column order.
  private final EntityInsertionAdapter<PmsIdempotency> __insertionAdapterOfPmsIdempotency;

  // Shared delete statement: it is taken with acquire and handed back with release in a finally
  // block, so one compiled statement serves repeated prune calls.
  private final SharedSQLiteStatement __preparedStmtOfDeleteOlderThan;

  public PmsIdempotencyDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPmsIdempotency = new EntityInsertionAdapter<PmsIdempotency>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `pms_idempotency` (`idempotencyKey`,`responseJson`,`createdAt`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, PmsIdempotency entity) {
        // Key and response are bound as strings with no null branch, so the entity must supply
        // non-null values for both.
        statement.bindString(1, entity.getIdempotencyKey());
        statement.bindString(2, entity.getResponseJson());
        // bindLong takes the index first, then the value
        statement.bindLong(3, entity.getCreatedAt());
      }
    };
    this.__preparedStmtOfDeleteOlderThan = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM pms_idempotency WHERE createdAt < ?";
        return _query;
      }
    };
  }

  @Override
  public Object insert(final PmsIdempotency record, final Continuation<? super Unit> $completion) {
    // The true flag sends this work to Room's transactional path. The Callable's Unit result
    // reaches the caller through the continuation.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // If the insert throws, setTransactionSuccessful is skipped and endTransaction in finally
        // rolls the write back instead of committing it.
        __db.beginTransaction();
        try {
          __insertionAdapterOfPmsIdempotency.insert(record);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object get(final String key, final Continuation<? super PmsIdempotency> $completion) {
    // LIMIT 1 stops the scan after the first match, so at most one row is turned into an object.
    final String _sql = "SELECT * FROM pms_idempotency WHERE idempotencyKey = ? LIMIT 1";
    // acquire takes the SQL first, then the argument count
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, key);
    // This signal is handed to CoroutinesRoom.execute so that cancelling the calling coroutine can
    // signal the running query.
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<PmsIdempotency>() {
      @Override
      public PmsIdempotency call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are looked up by name, not position, so the mapping does not depend on the
          // order that SELECT * returns them in; a missing column throws.
          final int _cursorIndexOfIdempotencyKey = CursorUtil.getColumnIndexOrThrow(_cursor, "idempotencyKey");
          final int _cursorIndexOfResponseJson = CursorUtil.getColumnIndexOrThrow(_cursor, "responseJson");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final PmsIdempotency _result;
          if (_cursor.moveToFirst()) {
            final String _tmpIdempotencyKey;
            _tmpIdempotencyKey = _cursor.getString(_cursorIndexOfIdempotencyKey);
            final String _tmpResponseJson;
            _tmpResponseJson = _cursor.getString(_cursorIndexOfResponseJson);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            _result = new PmsIdempotency(_tmpIdempotencyKey,_tmpResponseJson,_tmpCreatedAt);
          } else {
            // No row for the key gives the caller null rather than an exception.
            _result = null;
          }
          return _result;
        } finally {
          // The cursor is closed and the pooled query released even when mapping throws; the
          // statement must not be reused after release.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteOlderThan(final long ts, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOlderThan.acquire();
        int _argIndex = 1;
        // The cutoff is strict: with ts = 1000, a row with createdAt 999 is deleted and a row with
        // createdAt 1000 is kept.
        _stmt.bindLong(_argIndex, ts);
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
          // Release sits in the outer finally, so the shared statement goes back even if opening
          // or ending the transaction throws.
          __preparedStmtOfDeleteOlderThan.release(_stmt);
        }
      }
    }, $completion);
  }

  // No type converters are involved, because every column maps to a String or a long directly.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
