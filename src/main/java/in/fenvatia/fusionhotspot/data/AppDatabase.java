/*
 * Declares the Room database and hands out one lazily built instance per process. The instance is
 * created with double-checked locking and the migration chain from schema 7 to 14. Callers reach
 * the DAOs through the abstract accessors that Room implements.
 */
package in.fenvatia.fusionhotspot.data;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import kotlin.jvm.internal.Intrinsics;

public abstract class AppDatabase extends RoomDatabase {
    public static final Companion Companion = new Companion();

    /**
     * volatile lets the unlocked first read in getDatabase see a fully published instance.
     */
    private static volatile AppDatabase INSTANCE;

    /**
     * Static entry point that delegates to Companion, so Java callers need no Companion reference.
     */
    public static AppDatabase getDatabase(Context context) {
        return Companion.getDatabase(context);
    }

    public static final class Companion {
        private Companion() {
        }

        public final AppDatabase getDatabase(Context context) {
            Intrinsics.checkNotNullParameter(context, "context");
            AppDatabase appDatabase = AppDatabase.INSTANCE;
            if (appDatabase == null) {
                // Locks on the Companion singleton, so only one thread builds the database.
                synchronized (this) {
                    // Read again under the lock: a thread that waited for it finds the instance
                    // the first one stored.
                    appDatabase = AppDatabase.INSTANCE;
                    if (appDatabase == null) {
                        // The application context is used so the long-lived instance does not hold
                        // on to the caller's activity or service.
                        Context applicationContext = context.getApplicationContext();
                        Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
                        RoomDatabase.Builder<AppDatabase> builder = Room.databaseBuilder(applicationContext, AppDatabase.class, "fusion_hotspot_db");
                        // Room applies these steps in sequence when the stored version is between
                        // 7 and 14; a file older than 7 has no path in this chain.
                        builder.addMigrations(AppDatabaseMigrations.getMIGRATION_7_8(), AppDatabaseMigrations.getMIGRATION_8_9(), AppDatabaseMigrations.getMIGRATION_9_10(), AppDatabaseMigrations.getMIGRATION_10_11(), AppDatabaseMigrations.getMIGRATION_11_12(), AppDatabaseMigrations.getMIGRATION_12_13(), AppDatabaseMigrations.getMIGRATION_13_14());
                        appDatabase = builder.build();
                        AppDatabase.INSTANCE = appDatabase;
                    }
                }
            }
            return appDatabase;
        }
    }

    public abstract GuestConsentDao guestConsentDao();

    public abstract GuestDao guestDao();

    public abstract HotelRoomDao hotelRoomDao();

    public abstract MagicLinkDao magicLinkDao();

    public abstract OperatorDao operatorDao();

    public abstract PmsIdempotencyDao pmsIdempotencyDao();

    public abstract RoomGuestDao roomGuestDao();

    public abstract SessionDao sessionDao();

    public abstract SettingsDao settingsDao();

    public abstract VoucherDao voucherDao();
}
