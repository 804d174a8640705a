/*
 * Writes rows through each DAO and reads them back, checking field values, sort order, filters,
 * paging and the cascades between guests and sessions. Every test goes through the database that
 * AppDatabase.getDatabase returns, and resetDatabase runs after each one to close it and clear the
 * singleton field, so the next test starts from a new one. The first test checks that concurrent
 * first lookups all get the same instance. DAO calls run inside runBlocking, so each step finishes
 * before the next assertion.
 */
package `in`.fenvatia.fusionhotspot.data

import android.database.sqlite.SQLiteConstraintException
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Closes the shared database and forgets it, so the next test opens a fresh file. */
fun resetDatabase() {
    // INSTANCE is private, so it is reached by reflection.
    val field = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    (field.get(null) as AppDatabase?)?.close()
    // Closing alone leaves the closed instance in the field; nulling it makes the next lookup
    // build a new database.
    field.set(null, null)
}

/**
 * Rows written and read back through the DAOs the jobs use, on the database built by
 * AppDatabase.getDatabase. Every column gets a distinct value, so a bind to the wrong index or
 * a wrong cursor column shows up as a mismatch.
 */
@RunWith(RobolectricTestRunner::class)
class DaoRoundTripTest {
    /**
     * A getter, so each use asks getDatabase again instead of keeping an instance across resets.
     */
    private val db get() = AppDatabase.getDatabase(RuntimeEnvironment.getApplication())

    @After
    fun tearDown() = resetDatabase()

    @Test
    fun firstCallsAtOnceShareOneDatabase() {
        val go = java.util.concurrent.CountDownLatch(1)
        val pool = java.util.concurrent.Executors.newFixedThreadPool(16)
        // All 16 tasks block on the latch so their first getDatabase calls start together rather
        // than one after another.
        val calls = List(16) { pool.submit<AppDatabase> { go.await(); db } }
        go.countDown()
        val built = calls.map { it.get() }.toSet()
        pool.shutdown()
        // A set of one means every thread got the same database instance.
        assertEquals(1, built.size)
    }

    @Test
    fun settingsAndSuccessRedirectUrl() = runBlocking {
        val dao = db.settingsDao()
        dao.insertSetting(Settings("hotel_name", "Sea View"))
        // The third argument is the redirect URL column; the key's own value is empty.
        dao.insertSetting(Settings("success_redirect_url", "", "https://example.org/welcome"))
        assertEquals("Sea View", dao.getSettingValue("hotel_name"))
        assertEquals(Settings("hotel_name", "Sea View", "https://google.com"), dao.getSetting("hotel_name"))
        assertEquals("https://example.org/welcome", dao.getSuccessRedirectUrl())
        dao.updateSuccessRedirectUrl("https://example.org/next")
        assertEquals("https://example.org/next", dao.getSuccessRedirectUrl())
        // Inserting an existing key replaces the row rather than failing.
        dao.insertSetting(Settings("hotel_name", "Hill View"))
        assertEquals("Hill View", dao.getSettingValue("hotel_name"))
        dao.deleteSetting("hotel_name")
        assertNull(dao.getSettingValue("hotel_name"))
        assertNull(dao.getSetting("missing"))
        // Only the redirect row is left after hotel_name is deleted.
        assertEquals(listOf("success_redirect_url"), dao.getAllSettings().map { it.key })
    }

    @Test
    fun roomsRoomGuestsAndSessions() = runBlocking {
        val rooms = db.hotelRoomDao()
        rooms.insertRoom(HotelRoom("102", 3, true, 1_000L))
        rooms.insertRoom(HotelRoom("101", 2, false, 2_000L))
        assertEquals(HotelRoom("102", 3, true, 1_000L), rooms.getRoom("102"))
        rooms.updateRoomStatus("101", true)
        rooms.updateGuestCount("101", 4)
        assertEquals(HotelRoom("101", 4, true, 2_000L), rooms.getRoom("101"))
        // Rows come back in room-number order, "101" before "102", though "101" was inserted
        // later.
        assertEquals(listOf("101", "102"), rooms.getAllRooms().map { it.roomNumber })
        rooms.deleteRoom("102")
        assertNull(rooms.getRoom("102"))

        val guests = db.roomGuestDao()
        val anna = RoomGuest("9876543210", "101", "AA:BB:CC:00:00:01", "10.5.50.11", 5_000L, "Anna", "Rao", "R-7", 6_000L, true)
        guests.addGuest(anna)
        // Leaving out the last five arguments stores null names and a trailing flag of true, as
        // the check after setReceptionDetails shows.
        guests.addGuest(RoomGuest("9876543211", "101", "AA:BB:CC:00:00:02", "10.5.50.12", 7_000L))
        assertEquals(anna, guests.getGuestByPhone("9876543210"))
        // Sets the names, reference and time on an existing guest and leaves phone, room, MAC, IP
        // and flag as they were.
        guests.setReceptionDetails("9876543211", "Ben", null, "R-8", 8_000L)
        assertEquals(RoomGuest("9876543211", "101", "AA:BB:CC:00:00:02", "10.5.50.12", 7_000L, "Ben", null, "R-8", 8_000L, true),
            guests.getGuestByPhone("9876543211"))
        assertEquals(2, guests.getConnectedCount("101"))
        // Moves every guest of room 101 to 201, so 101 reads zero connected afterwards.
        guests.transferRoomGuests("101", "201")
        assertEquals(0, guests.getConnectedCount("101"))
        assertEquals(setOf("9876543210", "9876543211"), guests.getGuestsByRoom("201").map { it.phoneNumber }.toSet())
        assertEquals("201", guests.getPrimaryGuest("201")!!.roomNumber)

        val sessions = db.sessionDao()
        // An id of 0 lets the database assign one; insertSession returns the id it assigned.
        val id = sessions.insertSession(Session(0, 9876543210L, "AA:BB:CC:00:00:01", "10.5.50.11", 9_000L, true, "Laptop"))
        sessions.insertSession(Session(0, 9876543211L, "AA:BB:CC:00:00:02", "10.5.50.12", 9_500L, true))
        assertEquals(Session(id, 9876543210L, "AA:BB:CC:00:00:01", "10.5.50.11", 9_000L, true, "Laptop"),
            sessions.getActiveSessionByMac("AA:BB:CC:00:00:01"))
        // updateSession matches on id and rewrites every other column, here the IP, time and
        // device label.
        sessions.updateSession(Session(id, 9876543210L, "AA:BB:CC:00:00:01", "10.5.50.99", 9_100L, true, "Tablet"))
        assertEquals(Session(id, 9876543210L, "AA:BB:CC:00:00:01", "10.5.50.99", 9_100L, true, "Tablet"),
            sessions.getSessionByMac("AA:BB:CC:00:00:01"))
        sessions.deactivateSessionByMac("AA:BB:CC:00:00:02")
        // Deactivating by MAC leaves only the Laptop session active.
        assertEquals(listOf(id), sessions.getActiveSessions().map { it.id })
        sessions.deactivateSession(id)
        assertNull(sessions.getActiveSessionByMac("AA:BB:CC:00:00:01"))
        // Deactivated sessions stay in the table; only their flag changes.
        assertEquals(2, sessions.getAllSessions().size)
        // sessions.guestId is a foreign key to room_guests: an unknown guest is refused, and
        // removing a guest removes that guest's sessions.
        val refused = runCatching { sessions.insertSession(Session(0, 1234567890L, "AA:BB:CC:00:00:03", "10.5.50.13", 1L, true)) }
        assertTrue(refused.exceptionOrNull() is SQLiteConstraintException)
        guests.removeGuestByPhone("9876543210")
        assertNull(guests.getGuestByPhone("9876543210"))
        // Removing Anna also removed her session, leaving only Ben's.
        assertEquals(listOf(9876543211L), sessions.getAllSessions().map { it.guestId })
        guests.removeAllGuestsFromRoom("201")
        assertEquals(emptyList<RoomGuest>(), guests.getAllRoomGuests())
        assertEquals(emptyList<Session>(), sessions.getAllSessions())
    }

    @Test
    fun operators() = runBlocking {
        val dao = db.operatorDao()
        val admin = Operator("admin", "hash-a", "Front Desk", "admin", "rooms,vouchers", true, 1_000L)
        dao.insert(admin)
        // Named arguments leave the role and active flag at their defaults; countAdmins below
        // reads 1, so that default role is not "admin".
        dao.insert(Operator("night", "hash-n", "Night Shift", permissionsCsv = "rooms", createdAt = 2_000L))
        assertEquals(admin, dao.getByUsername("admin"))
        assertEquals(2, dao.count())
        assertEquals(1, dao.countAdmins())
        dao.update(admin.copy(passwordHash = "hash-b", displayName = "Manager"))
        dao.updatePermissions("night", "rooms,checkin")
        dao.updateActive("admin", false)
        assertEquals(admin.copy(passwordHash = "hash-b", displayName = "Manager", isActive = false), dao.getByUsername("admin"))
        // With admin inactive the count drops to 0, so only active admins are counted.
        assertEquals(0, dao.countAdmins())
        // getAll lists operators by username.
        assertEquals(listOf("admin" to "rooms,vouchers", "night" to "rooms,checkin"), dao.getAll().map { it.username to it.permissionsCsv })
        dao.delete("night")
        assertNull(dao.getByUsername("night"))
    }

    @Test
    fun vouchers() = runBlocking {
        val dao = db.voucherDao()
        val a1 = Voucher("A-001", "batch-a", "A", "1h", 50_000L, 500, 60, createdAt = 1_000L, createdBy = "admin")
        dao.insertAll(listOf(a1, Voucher("A-002", "batch-a", "A", "1h", createdAt = 2_000L),
            Voucher("B-001", "batch-b", "B", "1d", validTill = 10L, createdAt = 3_000L)))
        assertEquals(a1, dao.getByCode("A-001"))
        dao.markUsed("A-002", "9876543210", "AA:BB:CC:00:00:01", 4_000L)
        assertEquals(Voucher("A-002", "batch-a", "A", "1h", status = "USED", usedByPhone = "9876543210", usedByMac = "AA:BB:CC:00:00:01", usedAt = 4_000L, createdAt = 2_000L),
            dao.getByCode("A-002"))
        // With no filters, vouchers come newest createdAt first: B at 3000, then A-002 at 2000,
        // A-001 at 1000.
        assertEquals(listOf("B-001", "A-002", "A-001"), dao.findFiltered(null, null, 50, 0).map { it.code })
        // Status UNUSED with the third field "A" leaves only A-001, since A-002 is now USED.
        assertEquals(listOf("A-001"), dao.findFiltered("UNUSED", "A", 50, 0).map { it.code })
        assertEquals(listOf("A-002"), dao.findFiltered(null, "A", 1, 0).map { it.code })
        // Limit 1 at offset 1 gives the second match in the same newest-first order.
        assertEquals(listOf("A-001"), dao.findFiltered(null, "A", 1, 1).map { it.code })
        // listAll takes the limit first and the offset second: two rows after skipping B-001.
        assertEquals(listOf("A-002", "A-001"), dao.listAll(2, 1).map { it.code })
        // Within one batch, vouchers come in createdAt order, oldest first.
        assertEquals(listOf("A-001", "A-002"), dao.listByBatch("batch-a").map { it.code })
        // At time 20 only A-001 counts: A-002 is USED and B-001's validTill of 10 has passed.
        assertEquals(1, dao.countUnusedActive(20L))
        assertEquals(1, dao.countUsedInBatch("batch-a"))
        dao.markExpired("B-001")
        assertEquals(1, dao.countByStatus("EXPIRED"))
        // Only unused rows of the batch go, so the used A-002 survives with B-001.
        dao.deleteBatchUnused("batch-a")
        assertEquals(listOf("A-002", "B-001"), dao.listAll().map { it.code }.sorted())
        assertEquals(2, dao.countAll())
    }

    @Test
    fun magicLinksAndPmsIdempotency() = runBlocking {
        val links = db.magicLinkDao()
        val link = MagicLink("tok-1", "9876543210", "101", "123456", "AA:BB:CC:00:00:01", "10.5.50.11", 1_000L, 90_000L, false)
        links.insert(link)
        links.insert(MagicLink("tok-2", "9876543211", "102", "654321", "AA:BB:CC:00:00:02", "10.5.50.12", 2_000L, 3_000L))
        assertEquals(link, links.getByToken("tok-1"))
        // The MAC does not match but the IP does, and at 5000 tok-1 (expiring at 90000) is still
        // pending.
        assertEquals(link, links.getActivePendingByMacOrIp("FF:FF:FF:FF:FF:FF", "10.5.50.11", 5_000L))
        // tok-2 expired at 3000, so at 5000 it no longer counts as active.
        assertNull(links.getActivePendingByMacOrIp("AA:BB:CC:00:00:02", "0.0.0.0", 5_000L))
        // A match on the MAC alone is enough to cancel, and cancelling marks the link as used.
        links.cancelPendingForMacOrIp("AA:BB:CC:00:00:01", "0.0.0.0")
        assertNull(links.getActivePendingByMacOrIp("AA:BB:CC:00:00:01", "10.5.50.11", 5_000L))
        assertTrue(links.getByToken("tok-1")!!.isUsed)
        // Removes links whose expiry of 3000 lies before 5000; tok-1 with 90000 stays.
        links.deleteExpired(5_000L)
        assertNull(links.getByToken("tok-2"))
        links.insert(link.copy(token = "tok-3", isUsed = false))
        links.markAsUsed("tok-3")
        assertEquals(link.copy(token = "tok-3", isUsed = true), links.getByToken("tok-3"))

        val idem = db.pmsIdempotencyDao()
        idem.insert(PmsIdempotency("key-old", "{\"ok\":1}", 1_000L))
        idem.insert(PmsIdempotency("key-new", "{\"ok\":2}", 9_000L))
        assertEquals(PmsIdempotency("key-new", "{\"ok\":2}", 9_000L), idem.get("key-new"))
        // Entries created before 5000 go, so key-old (1000) is dropped and key-new (9000) kept.
        idem.deleteOlderThan(5_000L)
        assertNull(idem.get("key-old"))
        assertEquals("{\"ok\":2}", idem.get("key-new")!!.responseJson)
    }
}
