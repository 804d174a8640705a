/*
 * Holds the Room schema migrations from version 7 to 14, each a one-shot step that creates a
 * table, adds columns or rewrites data. Getters expose them, and AppDatabase passes them to its
 * builder. Room runs only the steps between the stored and the current version, in order.
 */
package in.fenvatia.fusionhotspot.data;

import androidx.room.migration.Migration;

import androidx.sqlite.db.SupportSQLiteDatabase;

import kotlin.jvm.internal.Intrinsics;

public final class AppDatabaseMigrations {

    private static final Migration MIGRATION_7_8 = new Migration(7, 8) {
        @Override // Migration.migrate
        public void migrate(SupportSQLiteDatabase db) {
            Intrinsics.checkNotNullParameter(db, "db");
            // IF NOT EXISTS keeps the step from failing when the table is already there.
            // idempotencyKey is the primary key, so there is one stored response per key.
            db.execSQL("CREATE TABLE IF NOT EXISTS `pms_idempotency` (\n    `idempotencyKey` TEXT NOT NULL,\n    `responseJson` TEXT NOT NULL,\n    `createdAt` INTEGER NOT NULL,\n    PRIMARY KEY(`idempotencyKey`)\n)");
        }
    };

    private static final Migration MIGRATION_8_9 = new Migration(8, 9) {
        @Override // Migration.migrate
        public void migrate(SupportSQLiteDatabase db) {
            Intrinsics.checkNotNullParameter(db, "db");
            // The new nullable columns read as NULL on rows that existed before the upgrade.
            db.execSQL("ALTER TABLE `room_guests` ADD COLUMN `firstName` TEXT DEFAULT NULL");
            db.execSQL("ALTER TABLE `room_guests` ADD COLUMN `lastName` TEXT DEFAULT NULL");
            db.execSQL("ALTER TABLE `room_guests` ADD COLUMN `registerNo` TEXT DEFAULT NULL");
            db.execSQL("ALTER TABLE `room_guests` ADD COLUMN `checkinAt` INTEGER DEFAULT NULL");
            // SQLite only adds a NOT NULL column when it has a default, so existing rows get 0
            // here.
            db.execSQL("ALTER TABLE `room_guests` ADD COLUMN `checkedInByReception` INTEGER NOT NULL DEFAULT 0");
        }
    };

    private static final Migration MIGRATION_9_10 = new Migration(9, 10) {
        @Override // Migration.migrate
        public void migrate(SupportSQLiteDatabase db) {
            Intrinsics.checkNotNullParameter(db, "db");
            // Column types, nullability and defaults must agree with what Room expects for the
            // vouchers entity, since Room checks the schema after migrating. status starts as
            // 'UNUSED' and createdBy as 'reception' when not given.
            db.execSQL("CREATE TABLE IF NOT EXISTS `vouchers` (\n    `code` TEXT NOT NULL,\n    `batchId` TEXT NOT NULL,\n    `seriesPrefix` TEXT NOT NULL,\n    `serviceProfile` TEXT NOT NULL,\n    `validTill` INTEGER,\n    `dataLimitMb` INTEGER,\n    `uptimeLimitMin` INTEGER,\n    `status` TEXT NOT NULL DEFAULT 'UNUSED',\n    `usedByPhone` TEXT,\n    `usedByMac` TEXT,\n    `usedAt` INTEGER,\n    `createdAt` INTEGER NOT NULL,\n    `createdBy` TEXT NOT NULL DEFAULT 'reception',\n    PRIMARY KEY(`code`)\n)");
        }
    };

    private static final Migration MIGRATION_10_11 = new Migration(10, 11) {
        @Override // Migration.migrate
        public void migrate(SupportSQLiteDatabase db) {
            Intrinsics.checkNotNullParameter(db, "db");
            // Creates operators keyed by username; role defaults to 'operator' and isActive to 1.
            db.execSQL("CREATE TABLE IF NOT EXISTS `operators` (\n    `username` TEXT NOT NULL,\n    `passwordHash` TEXT NOT NULL,\n    `displayName` TEXT NOT NULL,\n    `role` TEXT NOT NULL DEFAULT 'operator',\n    `permissionsCsv` TEXT NOT NULL,\n    `isActive` INTEGER NOT NULL DEFAULT 1,\n    `createdAt` INTEGER NOT NULL,\n    PRIMARY KEY(`username`)\n)");
        }
    };

    private static final Migration MIGRATION_11_12 = new Migration(11, 12) {
        @Override // Migration.migrate
        public void migrate(SupportSQLiteDatabase db) {
            // Runs no SQL, so only the version number moves from 11 to 12 and the chain from 7
            // stays unbroken.
            Intrinsics.checkNotNullParameter(db, "db");
        }
    };

    private static final Migration MIGRATION_12_13 = new Migration(12, 13) {
        @Override // Migration.migrate
        public void migrate(SupportSQLiteDatabase db) {
            Intrinsics.checkNotNullParameter(db, "db");
            // id is AUTOINCREMENT, which pairs with the nullif(?, 0) insert in
            // GuestConsentDao_Impl so that an id of 0 gets a fresh key. roomNumber is the only
            // nullable column.
            db.execSQL("CREATE TABLE IF NOT EXISTS `guest_consents` (\n    `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,\n    `phoneNumber` TEXT NOT NULL,\n    `macAddress` TEXT NOT NULL,\n    `ipAddress` TEXT NOT NULL,\n    `policyVersion` TEXT NOT NULL,\n    `consentedAt` INTEGER NOT NULL,\n    `roomNumber` TEXT\n)");
        }
    };

    private static final Migration MIGRATION_13_14 = new Migration(13, 14) {
        @Override // Migration.migrate
        public void migrate(SupportSQLiteDatabase db) {
            Intrinsics.checkNotNullParameter(db, "db");
            // Caps registeredGuestCount at 4: a stored 6 becomes 4, while 3 stays 3.
            db.execSQL("UPDATE hotel_rooms SET registeredGuestCount = 4 WHERE registeredGuestCount > 4");
        }
    };

    public static final Migration getMIGRATION_7_8() {
        return MIGRATION_7_8;
    }

    public static final Migration getMIGRATION_8_9() {
        return MIGRATION_8_9;
    }

    public static final Migration getMIGRATION_9_10() {
        return MIGRATION_9_10;
    }

    public static final Migration getMIGRATION_10_11() {
        return MIGRATION_10_11;
    }

    public static final Migration getMIGRATION_11_12() {
        return MIGRATION_11_12;
    }

    public static final Migration getMIGRATION_12_13() {
        return MIGRATION_12_13;
    }

    public static final Migration getMIGRATION_13_14() {
        return MIGRATION_13_14;
    }
}
