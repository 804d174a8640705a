package in.fenvatia.fusionhotspot.data;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;

import c1.a_2;
import c1.b_2;

import e1.f_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import v5.d_2;

/**
 * Room DAO implementation. Each call runs its SQL on the database's executor and hands the result
 * to the continuation.
 */
public final class GuestConsentDao_Impl implements GuestConsentDao {

    private final RoomDatabase db;

    private final EntityInsertionAdapter<GuestConsent> insertionAdapterOfGuestConsent;

    public GuestConsentDao_Impl(RoomDatabase database) {
        this.db = database;
        this.insertionAdapterOfGuestConsent = new EntityInsertionAdapter<GuestConsent>(database) {
            @Override
            public String createQuery() {
                // nullif(?, 0) turns id 0 into NULL, so SQLite assigns a new autoincrement id. Any
                // other id replaces the row that already has it.
                return "INSERT OR REPLACE INTO `guest_consents` (`id`,`phoneNumber`,`macAddress`,`ipAddress`,`policyVersion`,`consentedAt`,`roomNumber`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
            }

            @Override // androidx.room.EntityInsertionAdapter
            public void bind(f_2 statement, GuestConsent value) {
                // h0 takes the value first and the index second, the reverse of w(index, value).
                statement.h0(value.getId(), 1);
                statement.w(2, value.getPhoneNumber());
                statement.w(3, value.getMacAddress());
                statement.w(4, value.getIpAddress());
                statement.w(5, value.getPolicyVersion());
                statement.h0(value.getConsentedAt(), 6);
                // roomNumber is the only nullable column, so it alone needs an explicit NULL bind.
                if (value.getRoomNumber() == null) {
                    statement.S(7);
                } else {
                    statement.w(7, value.getRoomNumber());
                }
            }
        };
    }

    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override // in.fenvatia.fusionhotspot.data.GuestConsentDao
    public Object insertConsent(final GuestConsent guestConsent, d_2<? super Long> continuation) {
        return a7.f_2.c(this.db, new Callable<Long>() {
            @Override
            public Long call() {
                // The insert commits only if setTransactionSuccessful is reached. An exception
                // leaves the transaction uncommitted when endTransaction runs.
                GuestConsentDao_Impl.this.db.beginTransaction();
                try {
                    // Returns the row id assigned by SQLite, which is the new id when 0 was
                    // passed.
                    Long id = GuestConsentDao_Impl.this.insertionAdapterOfGuestConsent.insertAndReturnId(guestConsent);
                    GuestConsentDao_Impl.this.db.setTransactionSuccessful();
                    return id;
                } finally {
                    GuestConsentDao_Impl.this.db.endTransaction();
                }
            }
        }, continuation);
    }

    @Override // in.fenvatia.fusionhotspot.data.GuestConsentDao
    public Object getConsentsByPhone(String phoneNumber, d_2<? super List<GuestConsent>> continuation) {
        // The statement is bound once here and released in the callable's finally block, so the
        // callable must run only once.
        final RoomSQLiteQuery statement = RoomSQLiteQuery.h(1, "SELECT * FROM guest_consents WHERE phoneNumber = ? ORDER BY consentedAt DESC");
        statement.w(1, phoneNumber);
        return a7.f_2.b(this.db, new CancellationSignal(), new Callable<List<GuestConsent>>() {
            @Override
            public List<GuestConsent> call() {
                Cursor cursor = b_2.b(GuestConsentDao_Impl.this.db, statement);
                try {
                    // Columns are looked up by name, so the column order of SELECT * does not
                    // matter.
                    int idIndex = a_2.a(cursor, "id");
                    int phoneNumberIndex = a_2.a(cursor, "phoneNumber");
                    int macAddressIndex = a_2.a(cursor, "macAddress");
                    int ipAddressIndex = a_2.a(cursor, "ipAddress");
                    int policyVersionIndex = a_2.a(cursor, "policyVersion");
                    int consentedAtIndex = a_2.a(cursor, "consentedAt");
                    int roomNumberIndex = a_2.a(cursor, "roomNumber");
                    // getCount presizes the list to the number of rows returned.
                    ArrayList<GuestConsent> arrayList = new ArrayList<>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        // Only roomNumber is null-checked, because every other column is NOT NULL
                        // in the schema.
                        arrayList.add(new GuestConsent(cursor.getLong(idIndex), cursor.getString(phoneNumberIndex), cursor.getString(macAddressIndex), cursor.getString(ipAddressIndex), cursor.getString(policyVersionIndex), cursor.getLong(consentedAtIndex), cursor.isNull(roomNumberIndex) ? null : cursor.getString(roomNumberIndex)));
                    }
                    return arrayList;
                } finally {
                    // The cursor is closed before the statement is released, on both the success
                    // and the exception paths.
                    cursor.close();
                    statement.j();
                }
            }
        }, continuation);
    }

    @Override // in.fenvatia.fusionhotspot.data.GuestConsentDao
    public Object getConsentsBetween(long startTime, long endTime, d_2<? super List<GuestConsent>> continuation) {
        // Inclusive range, newest consent first.
        final RoomSQLiteQuery statement = RoomSQLiteQuery.h(2, "SELECT * FROM guest_consents WHERE consentedAt BETWEEN ? AND ? ORDER BY consentedAt DESC");
        statement.h0(startTime, 1);
        statement.h0(endTime, 2);
        return a7.f_2.b(this.db, new CancellationSignal(), new Callable<List<GuestConsent>>() {
            @Override
            public List<GuestConsent> call() {
                Cursor cursor = b_2.b(GuestConsentDao_Impl.this.db, statement);
                try {
                    int idIndex = a_2.a(cursor, "id");
                    int phoneNumberIndex = a_2.a(cursor, "phoneNumber");
                    int macAddressIndex = a_2.a(cursor, "macAddress");
                    int ipAddressIndex = a_2.a(cursor, "ipAddress");
                    int policyVersionIndex = a_2.a(cursor, "policyVersion");
                    int consentedAtIndex = a_2.a(cursor, "consentedAt");
                    int roomNumberIndex = a_2.a(cursor, "roomNumber");
                    ArrayList<GuestConsent> arrayList = new ArrayList<>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        arrayList.add(new GuestConsent(cursor.getLong(idIndex), cursor.getString(phoneNumberIndex), cursor.getString(macAddressIndex), cursor.getString(ipAddressIndex), cursor.getString(policyVersionIndex), cursor.getLong(consentedAtIndex), cursor.isNull(roomNumberIndex) ? null : cursor.getString(roomNumberIndex)));
                    }
                    return arrayList;
                } finally {
                    cursor.close();
                    statement.j();
                }
            }
        }, continuation);
    }
}
