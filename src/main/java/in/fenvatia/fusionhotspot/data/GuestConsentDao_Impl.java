/*
 * Implements GuestConsentDao over Room for the guest_consents table. insertConsent writes one row
 * through an insertion adapter inside a transaction. Two queries map rows to GuestConsent, newest
 * consentedAt first. Each method prepares its work and passes a Callable to
 * CoroutinesRoom.execute, which suspends the caller until the Callable finishes.
 */
package in.fenvatia.fusionhotspot.data;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.coroutines.Continuation;

public final class GuestConsentDao_Impl implements GuestConsentDao {

    private final RoomDatabase db;

    /**
     * Built once in the constructor and reused for every insert; it supplies the INSERT and binds
     * a GuestConsent's fields in column order.
     */
    private final EntityInsertionAdapter<GuestConsent> insertionAdapterOfGuestConsent;

    public GuestConsentDao_Impl(RoomDatabase database) {
        this.db = database;
        this.insertionAdapterOfGuestConsent = new EntityInsertionAdapter<GuestConsent>(database) {
            @Override
            public String createQuery() {
                // nullif(?, 0) turns an id of 0 into NULL so SQLite assigns a new key. An id of 0
                // gets the next rowid, while an id of 5 with OR REPLACE overwrites the row whose
                // id is 5.
                return "INSERT OR REPLACE INTO `guest_consents` (`id`,`phoneNumber`,`macAddress`,`ipAddress`,`policyVersion`,`consentedAt`,`roomNumber`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
            }

            @Override // androidx.room.EntityInsertionAdapter
            public void bind(SupportSQLiteStatement statement, GuestConsent value) {
                // bindLong takes the index first and the value second, like bindString(index, value).
                statement.bindLong(1, value.getId());
                statement.bindString(2, value.getPhoneNumber());
                statement.bindString(3, value.getMacAddress());
                statement.bindString(4, value.getIpAddress());
                statement.bindString(5, value.getPolicyVersion());
                statement.bindLong(6, value.getConsentedAt());
                // roomNumber is the one nullable column, so a null value binds SQL NULL instead of
                // calling bindString.
                if (value.getRoomNumber() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, value.getRoomNumber());
                }
            }
        };
    }

    /**
     * No type converters are needed because every field maps to a plain TEXT or INTEGER column.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override // in.fenvatia.fusionhotspot.data.GuestConsentDao
    public Object insertConsent(final GuestConsent guestConsent, Continuation<? super Long> continuation) {
        // true marks this as a transactional write, so Room runs the Callable on its transaction
        // executor.
        return CoroutinesRoom.execute(this.db, true, new Callable<Long>() {
            @Override
            public Long call() {
                GuestConsentDao_Impl.this.db.beginTransaction();
                try {
                    Long id = GuestConsentDao_Impl.this.insertionAdapterOfGuestConsent.insertAndReturnId(guestConsent);
                    // Without setTransactionSuccessful, endTransaction in the finally block rolls
                    // the insert back, which is also what happens if insertAndReturnId throws.
                    GuestConsentDao_Impl.this.db.setTransactionSuccessful();
                    return id;
                } finally {
                    GuestConsentDao_Impl.this.db.endTransaction();
                }
            }
        }, continuation);
    }

    @Override // in.fenvatia.fusionhotspot.data.GuestConsentDao
    public Object getConsentsByPhone(String phoneNumber, Continuation<? super List<GuestConsent>> continuation) {
        // The statement comes from Room's shared pool and is bound here before it runs. The
        // finally block releases it once the cursor is closed, so it must not be used afterwards.
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * FROM guest_consents WHERE phoneNumber = ? ORDER BY consentedAt DESC", 1);
        statement.bindString(1, phoneNumber);
        // false runs this read outside a transaction.
        return CoroutinesRoom.execute(this.db, false, new CancellationSignal(), new Callable<List<GuestConsent>>() {
            @Override
            public List<GuestConsent> call() {
                Cursor cursor = DBUtil.query(GuestConsentDao_Impl.this.db, statement, false, null);
                try {
                    // getColumnIndexOrThrow throws IllegalArgumentException when a column is
                    // missing, so a table that disagrees with the entity fails here instead of
                    // returning wrong fields.
                    int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
                    int phoneNumberIndex = CursorUtil.getColumnIndexOrThrow(cursor, "phoneNumber");
                    int macAddressIndex = CursorUtil.getColumnIndexOrThrow(cursor, "macAddress");
                    int ipAddressIndex = CursorUtil.getColumnIndexOrThrow(cursor, "ipAddress");
                    int policyVersionIndex = CursorUtil.getColumnIndexOrThrow(cursor, "policyVersion");
                    int consentedAtIndex = CursorUtil.getColumnIndexOrThrow(cursor, "consentedAt");
                    int roomNumberIndex = CursorUtil.getColumnIndexOrThrow(cursor, "roomNumber");
                    // Presized to the row count; no matching rows give an empty list, never null.
                    ArrayList<GuestConsent> arrayList = new ArrayList<>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        // Arguments follow GuestConsent's constructor order. roomNumber is the one
                        // column checked with isNull, matching its nullable binding on insert.
                        arrayList.add(new GuestConsent(cursor.getLong(idIndex), cursor.getString(phoneNumberIndex), cursor.getString(macAddressIndex), cursor.getString(ipAddressIndex), cursor.getString(policyVersionIndex), cursor.getLong(consentedAtIndex), cursor.isNull(roomNumberIndex) ? null : cursor.getString(roomNumberIndex)));
                    }
                    return arrayList;
                } finally {
                    cursor.close();
                    statement.release();
                }
            }
        }, continuation);
    }

    @Override // in.fenvatia.fusionhotspot.data.GuestConsentDao
    public Object getConsentsBetween(long startTime, long endTime, Continuation<? super List<GuestConsent>> continuation) {
        // BETWEEN includes both ends: with 100 and 200, a consent at 100 or at 200 is returned,
        // and if startTime exceeds endTime no rows match.
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * FROM guest_consents WHERE consentedAt BETWEEN ? AND ? ORDER BY consentedAt DESC", 2);
        statement.bindLong(1, startTime);
        statement.bindLong(2, endTime);
        return CoroutinesRoom.execute(this.db, false, new CancellationSignal(), new Callable<List<GuestConsent>>() {
            @Override
            public List<GuestConsent> call() {
                Cursor cursor = DBUtil.query(GuestConsentDao_Impl.this.db, statement, false, null);
                try {
                    int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
                    int phoneNumberIndex = CursorUtil.getColumnIndexOrThrow(cursor, "phoneNumber");
                    int macAddressIndex = CursorUtil.getColumnIndexOrThrow(cursor, "macAddress");
                    int ipAddressIndex = CursorUtil.getColumnIndexOrThrow(cursor, "ipAddress");
                    int policyVersionIndex = CursorUtil.getColumnIndexOrThrow(cursor, "policyVersion");
                    int consentedAtIndex = CursorUtil.getColumnIndexOrThrow(cursor, "consentedAt");
                    int roomNumberIndex = CursorUtil.getColumnIndexOrThrow(cursor, "roomNumber");
                    // Row mapping here repeats getConsentsByPhone's, so a column change must be
                    // made in both places.
                    ArrayList<GuestConsent> arrayList = new ArrayList<>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        arrayList.add(new GuestConsent(cursor.getLong(idIndex), cursor.getString(phoneNumberIndex), cursor.getString(macAddressIndex), cursor.getString(ipAddressIndex), cursor.getString(policyVersionIndex), cursor.getLong(consentedAtIndex), cursor.isNull(roomNumberIndex) ? null : cursor.getString(roomNumberIndex)));
                    }
                    return arrayList;
                } finally {
                    // Closing the cursor before releasing the statement returns the pooled query
                    // only after its results are no longer read.
                    cursor.close();
                    statement.release();
                }
            }
        }, continuation);
    }
}
