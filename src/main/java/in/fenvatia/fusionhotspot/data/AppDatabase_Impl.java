/*
 * Opens and checks the hotspot's SQLite database for Room at schema version 14. createOpenHelper
 * sets up a RoomOpenHelper delegate that creates all tables on a fresh database, drops them on a
 * destructive migration, and turns on foreign keys when the database opens. Before use, it
 * compares every table's live columns, keys and indexes with the expected layout. Each DAO getter
 * builds its implementation once and caches it in a volatile field, so all callers share one
 * instance per DAO. clearAllTables empties all ten tables in one transaction and then compacts the
 * file.
 */
package in.fenvatia.fusionhotspot.data;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import java.lang.Class;
import java.lang.Override;
import java.lang.String;
import java.lang.SuppressWarnings;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room's implementation of AppDatabase, in the form its annotation processor generates: schema
 * version 14, the ten entity tables, and the DAO implementations of this package.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Cached DAO instances, null until first use. They are volatile so a value written under the
  // lock in a getter is seen by threads that read it without the lock.
  private volatile GuestConsentDao _guestConsentDao;

  private volatile GuestDao _guestDao;

  private volatile HotelRoomDao _hotelRoomDao;

  private volatile MagicLinkDao _magicLinkDao;

  private volatile OperatorDao _operatorDao;

  private volatile PmsIdempotencyDao _pmsIdempotencyDao;

  private volatile RoomGuestDao _roomGuestDao;

  private volatile SessionDao _sessionDao;

  private volatile SettingsDao _settingsDao;

  private volatile VoucherDao _voucherDao;

  // Builds the SupportSQLiteOpenHelper that Room opens the file through. The delegate below is
  // wrapped in a RoomOpenHelper, which chooses to create, migrate or validate when the database
  // opens. The helper itself comes from the factory in the configuration.
  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // 14 is the schema version this delegate describes. It matches the last step in
    // AppDatabaseMigrations, which goes from 13 to 14.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(14) {
      // Runs when the database has no tables yet, including after dropAllTables in a destructive
      // migration. Every statement uses IF NOT EXISTS, so a table that is already present is left
      // alone. The columns here must agree with onValidateSchema, because a new database is
      // checked against the same layout.
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS `guest_consents` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `phoneNumber` TEXT NOT NULL, `macAddress` TEXT NOT NULL, `ipAddress` TEXT NOT NULL, `policyVersion` TEXT NOT NULL, `consentedAt` INTEGER NOT NULL, `roomNumber` TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `guests` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `mobileNumber` TEXT NOT NULL, `roomNumber` TEXT NOT NULL, `checkInDate` INTEGER NOT NULL, `checkOutDate` INTEGER NOT NULL, `maxDevices` INTEGER NOT NULL, `speedProfile` TEXT NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `hotel_rooms` (`roomNumber` TEXT NOT NULL, `registeredGuestCount` INTEGER NOT NULL, `isOpen` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`roomNumber`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `magic_links` (`token` TEXT NOT NULL, `phoneNumber` TEXT NOT NULL, `roomNumber` TEXT NOT NULL, `otp` TEXT NOT NULL, `macAddress` TEXT NOT NULL, `ipAddress` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `expiresAt` INTEGER NOT NULL, `isUsed` INTEGER NOT NULL, PRIMARY KEY(`token`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `operators` (`username` TEXT NOT NULL, `passwordHash` TEXT NOT NULL, `displayName` TEXT NOT NULL, `role` TEXT NOT NULL, `permissionsCsv` TEXT NOT NULL, `isActive` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`username`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `pms_idempotency` (`idempotencyKey` TEXT NOT NULL, `responseJson` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`idempotencyKey`))");
        // room_guests is keyed by phoneNumber, so it holds one row per phone. The last five
        // columns are the ones MIGRATION_8_9 adds.
        db.execSQL("CREATE TABLE IF NOT EXISTS `room_guests` (`phoneNumber` TEXT NOT NULL, `roomNumber` TEXT NOT NULL, `macAddress` TEXT NOT NULL, `guestIp` TEXT NOT NULL, `connectedAt` INTEGER NOT NULL, `firstName` TEXT, `lastName` TEXT, `registerNo` TEXT, `checkinAt` INTEGER, `checkedInByReception` INTEGER NOT NULL, PRIMARY KEY(`phoneNumber`))");
        // ON DELETE CASCADE removes a guest's sessions when the room_guests row they reference is
        // deleted. SQLite does this only while foreign keys are on, which onOpen sets.
        db.execSQL("CREATE TABLE IF NOT EXISTS `sessions` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `guestId` INTEGER NOT NULL, `macAddress` TEXT NOT NULL, `ipAddress` TEXT NOT NULL, `startTime` INTEGER NOT NULL, `isActive` INTEGER NOT NULL, `deviceType` TEXT NOT NULL, FOREIGN KEY(`guestId`) REFERENCES `room_guests`(`phoneNumber`) ON UPDATE NO ACTION ON DELETE CASCADE)");
        // onValidateSchema expects both indexes under exactly these names, so renaming one makes
        // validation fail.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_sessions_macAddress` ON `sessions` (`macAddress`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_sessions_guestId` ON `sessions` (`guestId`)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `settings` (`key` TEXT NOT NULL, `value` TEXT NOT NULL, `successRedirectUrl` TEXT NOT NULL, PRIMARY KEY(`key`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `vouchers` (`code` TEXT NOT NULL, `batchId` TEXT NOT NULL, `seriesPrefix` TEXT NOT NULL, `serviceProfile` TEXT NOT NULL, `validTill` INTEGER, `dataLimitMb` INTEGER, `uptimeLimitMin` INTEGER, `status` TEXT NOT NULL, `usedByPhone` TEXT, `usedByMac` TEXT, `usedAt` INTEGER, `createdAt` INTEGER NOT NULL, `createdBy` TEXT NOT NULL, PRIMARY KEY(`code`))");
        // room_master_table stores the schema identity hash. RoomOpenHelper checks it on later
        // opens to detect a schema that changed without a version bump.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The stored hash is the same identity hash passed to the delegate below, so later opens
        // find them equal until the schema changes.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '2f608934190f3db13710977c08e77da4')");
      }

      // Used for destructive migration. It drops every table, then lets each registered callback
      // react. It lists the same ten tables as createAllTables, so a table added there must be
      // added here too.
      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `guest_consents`");
        db.execSQL("DROP TABLE IF EXISTS `guests`");
        db.execSQL("DROP TABLE IF EXISTS `hotel_rooms`");
        db.execSQL("DROP TABLE IF EXISTS `magic_links`");
        db.execSQL("DROP TABLE IF EXISTS `operators`");
        db.execSQL("DROP TABLE IF EXISTS `pms_idempotency`");
        db.execSQL("DROP TABLE IF EXISTS `room_guests`");
        db.execSQL("DROP TABLE IF EXISTS `sessions`");
        db.execSQL("DROP TABLE IF EXISTS `settings`");
        db.execSQL("DROP TABLE IF EXISTS `vouchers`");
        // The null check covers a database built without any callbacks.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      // Runs after createAllTables on a new database. It only notifies registered callbacks and
      // does no schema work.
      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      // mDatabase is set first so this database object refers to the open connection before the
      // invalidation tracker and the callbacks run.
      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        mDatabase = db;
        // sessions.guestId references room_guests, which SQLite enforces only with this pragma.
        db.execSQL("PRAGMA foreign_keys = ON");
        // Sets up change tracking, so observable queries re-run when one of the tables listed in
        // createInvalidationTracker changes.
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      // Runs just before the migration steps and removes any FTS sync triggers. onPostMigrate
      // below is empty, so nothing is added after the steps.
      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      // Checks each table in turn against the layout the entities expect. It returns at the first
      // mismatch, with a message holding the expected and the found TableInfo. The result is valid
      // only when all ten tables match.
      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(
          @NonNull final SupportSQLiteDatabase db) {
        final HashMap<String, TableInfo.Column> _columnsGuestConsents = new HashMap<String, TableInfo.Column>(7);
        // Column arguments are the name, the SQL type, the not-null flag, the position in the
        // primary key (0 when the column is not part of it) and the default value. These flags
        // must match the CREATE TABLE above. For guest_consents, id is primary-key column 1 and
        // roomNumber is the only column that may be null.
        _columnsGuestConsents.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGuestConsents.put("phoneNumber", new TableInfo.Column("phoneNumber", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGuestConsents.put("macAddress", new TableInfo.Column("macAddress", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGuestConsents.put("ipAddress", new TableInfo.Column("ipAddress", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGuestConsents.put("policyVersion", new TableInfo.Column("policyVersion", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGuestConsents.put("consentedAt", new TableInfo.Column("consentedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGuestConsents.put("roomNumber", new TableInfo.Column("roomNumber", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysGuestConsents = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesGuestConsents = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoGuestConsents = new TableInfo("guest_consents", _columnsGuestConsents, _foreignKeysGuestConsents, _indicesGuestConsents);
        // Reads the live table's layout from SQLite so it can be compared with the expected one.
        final TableInfo _existingGuestConsents = TableInfo.read(db, "guest_consents");
        // TableInfo equality compares the name, columns, foreign keys and indices. A single
        // changed type or nullability flag is enough to fail.
        if (!_infoGuestConsents.equals(_existingGuestConsents)) {
          // The message names the table and its entity class, then prints both layouts so the
          // differing column can be found.
          return new RoomOpenHelper.ValidationResult(false, "guest_consents(in.fenvatia.fusionhotspot.data.GuestConsent).\n"
                  + " Expected:\n" + _infoGuestConsents + "\n"
                  + " Found:\n" + _existingGuestConsents);
        }
        // The expected foreign-key and index sets are empty, so the live guests table must have
        // neither.
        final HashMap<String, TableInfo.Column> _columnsGuests = new HashMap<String, TableInfo.Column>(7);
        _columnsGuests.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGuests.put("mobileNumber", new TableInfo.Column("mobileNumber", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGuests.put("roomNumber", new TableInfo.Column("roomNumber", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGuests.put("checkInDate", new TableInfo.Column("checkInDate", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGuests.put("checkOutDate", new TableInfo.Column("checkOutDate", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGuests.put("maxDevices", new TableInfo.Column("maxDevices", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGuests.put("speedProfile", new TableInfo.Column("speedProfile", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysGuests = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesGuests = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoGuests = new TableInfo("guests", _columnsGuests, _foreignKeysGuests, _indicesGuests);
        final TableInfo _existingGuests = TableInfo.read(db, "guests");
        if (!_infoGuests.equals(_existingGuests)) {
          return new RoomOpenHelper.ValidationResult(false, "guests(in.fenvatia.fusionhotspot.data.Guest).\n"
                  + " Expected:\n" + _infoGuests + "\n"
                  + " Found:\n" + _existingGuests);
        }
        // hotel_rooms is keyed by roomNumber. isOpen is stored as INTEGER, the SQLite form of a
        // Boolean, and all four columns must be non-null.
        final HashMap<String, TableInfo.Column> _columnsHotelRooms = new HashMap<String, TableInfo.Column>(4);
        _columnsHotelRooms.put("roomNumber", new TableInfo.Column("roomNumber", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHotelRooms.put("registeredGuestCount", new TableInfo.Column("registeredGuestCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHotelRooms.put("isOpen", new TableInfo.Column("isOpen", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHotelRooms.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysHotelRooms = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesHotelRooms = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoHotelRooms = new TableInfo("hotel_rooms", _columnsHotelRooms, _foreignKeysHotelRooms, _indicesHotelRooms);
        final TableInfo _existingHotelRooms = TableInfo.read(db, "hotel_rooms");
        if (!_infoHotelRooms.equals(_existingHotelRooms)) {
          return new RoomOpenHelper.ValidationResult(false, "hotel_rooms(in.fenvatia.fusionhotspot.data.HotelRoom).\n"
                  + " Expected:\n" + _infoHotelRooms + "\n"
                  + " Found:\n" + _existingHotelRooms);
        }
        // magic_links is keyed by token. All nine columns are non-null, and isUsed is stored as
        // INTEGER.
        final HashMap<String, TableInfo.Column> _columnsMagicLinks = new HashMap<String, TableInfo.Column>(9);
        _columnsMagicLinks.put("token", new TableInfo.Column("token", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMagicLinks.put("phoneNumber", new TableInfo.Column("phoneNumber", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMagicLinks.put("roomNumber", new TableInfo.Column("roomNumber", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMagicLinks.put("otp", new TableInfo.Column("otp", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMagicLinks.put("macAddress", new TableInfo.Column("macAddress", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMagicLinks.put("ipAddress", new TableInfo.Column("ipAddress", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMagicLinks.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMagicLinks.put("expiresAt", new TableInfo.Column("expiresAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMagicLinks.put("isUsed", new TableInfo.Column("isUsed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMagicLinks = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMagicLinks = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMagicLinks = new TableInfo("magic_links", _columnsMagicLinks, _foreignKeysMagicLinks, _indicesMagicLinks);
        final TableInfo _existingMagicLinks = TableInfo.read(db, "magic_links");
        if (!_infoMagicLinks.equals(_existingMagicLinks)) {
          return new RoomOpenHelper.ValidationResult(false, "magic_links(in.fenvatia.fusionhotspot.data.MagicLink).\n"
                  + " Expected:\n" + _infoMagicLinks + "\n"
                  + " Found:\n" + _existingMagicLinks);
        }
        // operators is keyed by username. permissionsCsv is a single TEXT column, so each
        // operator's permissions are kept as one string.
        final HashMap<String, TableInfo.Column> _columnsOperators = new HashMap<String, TableInfo.Column>(7);
        _columnsOperators.put("username", new TableInfo.Column("username", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOperators.put("passwordHash", new TableInfo.Column("passwordHash", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOperators.put("displayName", new TableInfo.Column("displayName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOperators.put("role", new TableInfo.Column("role", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOperators.put("permissionsCsv", new TableInfo.Column("permissionsCsv", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOperators.put("isActive", new TableInfo.Column("isActive", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOperators.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysOperators = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesOperators = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoOperators = new TableInfo("operators", _columnsOperators, _foreignKeysOperators, _indicesOperators);
        final TableInfo _existingOperators = TableInfo.read(db, "operators");
        if (!_infoOperators.equals(_existingOperators)) {
          return new RoomOpenHelper.ValidationResult(false, "operators(in.fenvatia.fusionhotspot.data.Operator).\n"
                  + " Expected:\n" + _infoOperators + "\n"
                  + " Found:\n" + _existingOperators);
        }
        // pms_idempotency has three non-null columns keyed by idempotencyKey, the same layout
        // MIGRATION_7_8 creates.
        final HashMap<String, TableInfo.Column> _columnsPmsIdempotency = new HashMap<String, TableInfo.Column>(3);
        _columnsPmsIdempotency.put("idempotencyKey", new TableInfo.Column("idempotencyKey", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPmsIdempotency.put("responseJson", new TableInfo.Column("responseJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPmsIdempotency.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPmsIdempotency = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPmsIdempotency = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPmsIdempotency = new TableInfo("pms_idempotency", _columnsPmsIdempotency, _foreignKeysPmsIdempotency, _indicesPmsIdempotency);
        final TableInfo _existingPmsIdempotency = TableInfo.read(db, "pms_idempotency");
        if (!_infoPmsIdempotency.equals(_existingPmsIdempotency)) {
          return new RoomOpenHelper.ValidationResult(false, "pms_idempotency(in.fenvatia.fusionhotspot.data.PmsIdempotency).\n"
                  + " Expected:\n" + _infoPmsIdempotency + "\n"
                  + " Found:\n" + _existingPmsIdempotency);
        }
        // Of the ten room_guests columns, only firstName, lastName, registerNo and checkinAt may
        // be null. These are the nullable columns MIGRATION_8_9 adds.
        final HashMap<String, TableInfo.Column> _columnsRoomGuests = new HashMap<String, TableInfo.Column>(10);
        _columnsRoomGuests.put("phoneNumber", new TableInfo.Column("phoneNumber", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRoomGuests.put("roomNumber", new TableInfo.Column("roomNumber", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRoomGuests.put("macAddress", new TableInfo.Column("macAddress", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRoomGuests.put("guestIp", new TableInfo.Column("guestIp", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRoomGuests.put("connectedAt", new TableInfo.Column("connectedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRoomGuests.put("firstName", new TableInfo.Column("firstName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRoomGuests.put("lastName", new TableInfo.Column("lastName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRoomGuests.put("registerNo", new TableInfo.Column("registerNo", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRoomGuests.put("checkinAt", new TableInfo.Column("checkinAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRoomGuests.put("checkedInByReception", new TableInfo.Column("checkedInByReception", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRoomGuests = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRoomGuests = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRoomGuests = new TableInfo("room_guests", _columnsRoomGuests, _foreignKeysRoomGuests, _indicesRoomGuests);
        final TableInfo _existingRoomGuests = TableInfo.read(db, "room_guests");
        if (!_infoRoomGuests.equals(_existingRoomGuests)) {
          return new RoomOpenHelper.ValidationResult(false, "room_guests(in.fenvatia.fusionhotspot.data.RoomGuest).\n"
                  + " Expected:\n" + _infoRoomGuests + "\n"
                  + " Found:\n" + _existingRoomGuests);
        }
        // sessions is the only table with a foreign key and indices, and all three must match the
        // live table.
        final HashMap<String, TableInfo.Column> _columnsSessions = new HashMap<String, TableInfo.Column>(7);
        _columnsSessions.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSessions.put("guestId", new TableInfo.Column("guestId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSessions.put("macAddress", new TableInfo.Column("macAddress", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSessions.put("ipAddress", new TableInfo.Column("ipAddress", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSessions.put("startTime", new TableInfo.Column("startTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSessions.put("isActive", new TableInfo.Column("isActive", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSessions.put("deviceType", new TableInfo.Column("deviceType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSessions = new HashSet<TableInfo.ForeignKey>(1);
        // ForeignKey arguments are the referenced table, the delete action, the update action,
        // then the local and the referenced columns. Here guestId points at
        // room_guests.phoneNumber, with CASCADE on delete.
        _foreignKeysSessions.add(new TableInfo.ForeignKey("room_guests", "CASCADE", "NO ACTION", Arrays.asList("guestId"), Arrays.asList("phoneNumber")));
        final HashSet<TableInfo.Index> _indicesSessions = new HashSet<TableInfo.Index>(2);
        // Index arguments are the name, the unique flag, the columns and their sort orders.
        // Neither index is unique, so many sessions may share a MAC address or a guest.
        _indicesSessions.add(new TableInfo.Index("index_sessions_macAddress", false, Arrays.asList("macAddress"), Arrays.asList("ASC")));
        _indicesSessions.add(new TableInfo.Index("index_sessions_guestId", false, Arrays.asList("guestId"), Arrays.asList("ASC")));
        final TableInfo _infoSessions = new TableInfo("sessions", _columnsSessions, _foreignKeysSessions, _indicesSessions);
        final TableInfo _existingSessions = TableInfo.read(db, "sessions");
        if (!_infoSessions.equals(_existingSessions)) {
          return new RoomOpenHelper.ValidationResult(false, "sessions(in.fenvatia.fusionhotspot.data.Session).\n"
                  + " Expected:\n" + _infoSessions + "\n"
                  + " Found:\n" + _existingSessions);
        }
        // settings is keyed by key, and every row must carry a non-null value and a non-null
        // successRedirectUrl.
        final HashMap<String, TableInfo.Column> _columnsSettings = new HashMap<String, TableInfo.Column>(3);
        _columnsSettings.put("key", new TableInfo.Column("key", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSettings.put("value", new TableInfo.Column("value", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSettings.put("successRedirectUrl", new TableInfo.Column("successRedirectUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSettings = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSettings = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSettings = new TableInfo("settings", _columnsSettings, _foreignKeysSettings, _indicesSettings);
        final TableInfo _existingSettings = TableInfo.read(db, "settings");
        if (!_infoSettings.equals(_existingSettings)) {
          return new RoomOpenHelper.ValidationResult(false, "settings(in.fenvatia.fusionhotspot.data.Settings).\n"
                  + " Expected:\n" + _infoSettings + "\n"
                  + " Found:\n" + _existingSettings);
        }
        // vouchers has thirteen columns keyed by code. validTill, the two limits and the three
        // used-by fields are the only nullable ones.
        final HashMap<String, TableInfo.Column> _columnsVouchers = new HashMap<String, TableInfo.Column>(13);
        _columnsVouchers.put("code", new TableInfo.Column("code", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVouchers.put("batchId", new TableInfo.Column("batchId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVouchers.put("seriesPrefix", new TableInfo.Column("seriesPrefix", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVouchers.put("serviceProfile", new TableInfo.Column("serviceProfile", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVouchers.put("validTill", new TableInfo.Column("validTill", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVouchers.put("dataLimitMb", new TableInfo.Column("dataLimitMb", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVouchers.put("uptimeLimitMin", new TableInfo.Column("uptimeLimitMin", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVouchers.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVouchers.put("usedByPhone", new TableInfo.Column("usedByPhone", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVouchers.put("usedByMac", new TableInfo.Column("usedByMac", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVouchers.put("usedAt", new TableInfo.Column("usedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVouchers.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVouchers.put("createdBy", new TableInfo.Column("createdBy", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysVouchers = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesVouchers = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoVouchers = new TableInfo("vouchers", _columnsVouchers, _foreignKeysVouchers, _indicesVouchers);
        final TableInfo _existingVouchers = TableInfo.read(db, "vouchers");
        if (!_infoVouchers.equals(_existingVouchers)) {
          return new RoomOpenHelper.ValidationResult(false, "vouchers(in.fenvatia.fusionhotspot.data.Voucher).\n"
                  + " Expected:\n" + _infoVouchers + "\n"
                  + " Found:\n" + _existingVouchers);
        }
        // Reached only when every table matched.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "2f608934190f3db13710977c08e77da4", "2f608934190f3db13710977c08e77da4");
    // The helper takes the file name and context from the Room configuration and uses the callback
    // above for create, upgrade and open.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    // Built by whatever factory the configuration carries, so this class does not choose the
    // SQLite implementation.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  // Lists the ten tables whose changes are tracked. Both maps are empty because there are no FTS
  // shadow tables or views. A table left out of this list would not notify observers when it
  // changes.
  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "guest_consents","guests","hotel_rooms","magic_links","operators","pms_idempotency","room_guests","sessions","settings","vouchers");
  }

  // Deletes every row from all ten tables but keeps the tables themselves. assertNotMainThread
  // throws if this is called on the main thread.
  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    // The writable connection is fetched before the transaction, so the checkpoint and VACUUM in
    // finally run on the same connection.
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      // Foreign key checks are deferred until commit, so the deletes can run in this fixed order
      // whichever tables reference which.
      _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      _db.execSQL("DELETE FROM `guest_consents`");
      _db.execSQL("DELETE FROM `guests`");
      _db.execSQL("DELETE FROM `hotel_rooms`");
      _db.execSQL("DELETE FROM `magic_links`");
      _db.execSQL("DELETE FROM `operators`");
      _db.execSQL("DELETE FROM `pms_idempotency`");
      _db.execSQL("DELETE FROM `room_guests`");
      _db.execSQL("DELETE FROM `sessions`");
      _db.execSQL("DELETE FROM `settings`");
      _db.execSQL("DELETE FROM `vouchers`");
      super.setTransactionSuccessful();
    } finally {
      // endTransaction commits only if setTransactionSuccessful was reached. After an exception
      // the deletes are rolled back, and the checkpoint below still runs.
      super.endTransaction();
      // A full WAL checkpoint writes the log back into the main file before VACUUM runs.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped while an outer transaction is
      // still open on this connection.
      if (!_db.inTransaction()) {
        // VACUUM rebuilds the file without the freed pages, so the file on disk shrinks after the
        // deletes.
        _db.execSQL("VACUUM");
      }
    }
  }

  // Maps each DAO interface to the converter classes its implementation needs. Room checks these
  // against the converters supplied through the builder.
  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(GuestConsentDao.class, GuestConsentDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(GuestDao.class, GuestDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(HotelRoomDao.class, HotelRoomDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(MagicLinkDao.class, MagicLinkDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(OperatorDao.class, OperatorDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(PmsIdempotencyDao.class, PmsIdempotencyDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(RoomGuestDao.class, RoomGuestDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(SessionDao.class, SessionDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(SettingsDao.class, SettingsDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(VoucherDao.class, VoucherDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  // There are no auto-migrations, so both the spec set and the migration list are empty. Every
  // version step comes from the Migration objects given to the builder.
  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  // Double-checked lazy creation. Once the field is set, the first read skips the lock. The second
  // check under synchronized(this) keeps two threads from each building an instance.
  @Override
  public GuestConsentDao guestConsentDao() {
    if (_guestConsentDao != null) {
      return _guestConsentDao;
    } else {
      synchronized(this) {
        if(_guestConsentDao == null) {
          // The DAO gets this database, which it uses to run its queries.
          _guestConsentDao = new GuestConsentDao_Impl(this);
        }
        // Returns from inside the lock, so the caller gets the one stored instance even when
        // another thread created it first.
        return _guestConsentDao;
      }
    }
  }

  @Override
  public GuestDao guestDao() {
    if (_guestDao != null) {
      return _guestDao;
    } else {
      synchronized(this) {
        if(_guestDao == null) {
          _guestDao = new GuestDao_Impl(this);
        }
        return _guestDao;
      }
    }
  }

  // hotelRoomDao and the getters after it follow the same pattern for their own DAO. Each field,
  // once set, is never reset in this class.
  @Override
  public HotelRoomDao hotelRoomDao() {
    if (_hotelRoomDao != null) {
      return _hotelRoomDao;
    } else {
      synchronized(this) {
        if(_hotelRoomDao == null) {
          _hotelRoomDao = new HotelRoomDao_Impl(this);
        }
        return _hotelRoomDao;
      }
    }
  }

  @Override
  public MagicLinkDao magicLinkDao() {
    if (_magicLinkDao != null) {
      return _magicLinkDao;
    } else {
      synchronized(this) {
        if(_magicLinkDao == null) {
          _magicLinkDao = new MagicLinkDao_Impl(this);
        }
        return _magicLinkDao;
      }
    }
  }

  @Override
  public OperatorDao operatorDao() {
    if (_operatorDao != null) {
      return _operatorDao;
    } else {
      synchronized(this) {
        if(_operatorDao == null) {
          _operatorDao = new OperatorDao_Impl(this);
        }
        return _operatorDao;
      }
    }
  }

  @Override
  public PmsIdempotencyDao pmsIdempotencyDao() {
    if (_pmsIdempotencyDao != null) {
      return _pmsIdempotencyDao;
    } else {
      synchronized(this) {
        if(_pmsIdempotencyDao == null) {
          _pmsIdempotencyDao = new PmsIdempotencyDao_Impl(this);
        }
        return _pmsIdempotencyDao;
      }
    }
  }

  @Override
  public RoomGuestDao roomGuestDao() {
    if (_roomGuestDao != null) {
      return _roomGuestDao;
    } else {
      synchronized(this) {
        if(_roomGuestDao == null) {
          _roomGuestDao = new RoomGuestDao_Impl(this);
        }
        return _roomGuestDao;
      }
    }
  }

  @Override
  public SessionDao sessionDao() {
    if (_sessionDao != null) {
      return _sessionDao;
    } else {
      synchronized(this) {
        if(_sessionDao == null) {
          _sessionDao = new SessionDao_Impl(this);
        }
        return _sessionDao;
      }
    }
  }

  @Override
  public SettingsDao settingsDao() {
    if (_settingsDao != null) {
      return _settingsDao;
    } else {
      synchronized(this) {
        if(_settingsDao == null) {
          _settingsDao = new SettingsDao_Impl(this);
        }
        return _settingsDao;
      }
    }
  }

  // Last of the ten getters. A new DAO needs a volatile field and a getter of this shape, plus
  // entries in getRequiredTypeConverters.
  @Override
  public VoucherDao voucherDao() {
    if (_voucherDao != null) {
      return _voucherDao;
    } else {
      synchronized(this) {
        if(_voucherDao == null) {
          _voucherDao = new VoucherDao_Impl(this);
        }
        return _voucherDao;
      }
    }
  }
}
