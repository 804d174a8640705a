/*
 * Tests the PMS API at three levels. One test puts PmsRequestHandling behind a bare NanoHTTPD host
 * and checks that every route, known or not, answers 503 while no secret is provisioned. Another
 * drives verifyRequest and extractIdempotencyKey with proxy sessions, signing bodies with
 * HMAC-SHA256. The last calls the PmsEdgeHandler room jobs directly in one order: check-in,
 * status, update, transfer and checkout. Each step relies on the rows the previous one left. setUp
 * resets the database, allows rooms 101 and 102 and connects an MQTT client before each test.
 */
package app.server

import android.provider.Settings.Secure
import app.mqtt.MqttClientManager
import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoHTTPD.Response
import `in`.fenvatia.fusionhotspot.data.AppDatabase
import `in`.fenvatia.fusionhotspot.data.HotelRoom
import `in`.fenvatia.fusionhotspot.data.RoomGuest
import `in`.fenvatia.fusionhotspot.data.Settings
import `in`.fenvatia.fusionhotspot.data.resetDatabase
import java.lang.reflect.Proxy
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testutil.RouterStandIn

/**
 * The PMS API: the provisioning gate over HTTP (served the way the dashboard hands
 * /api/v1/pms/... to PmsRequestHandling), the request signature rules, and the room jobs of
 * PmsEdgeHandler, which only a provisioned secret lets a request reach.
 */
@RunWith(RobolectricTestRunner::class)
class PmsApiTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val db get() = AppDatabase.getDatabase(ctx)
    /**
     * One active hotspot session for phone 9876543210, with the MAC that the check-in test later
     * gives the guest so that it counts as connected.
     */
    private val router = RouterStandIn(https = false, seed = mapOf(
        "ip/hotspot/active" to listOf(mapOf("user" to "9876543210", "address" to "10.5.50.20", "mac-address" to "AA:BB:CC:00:00:01"))))
    private lateinit var mqtt: MqttClientManager
    private lateinit var handler: PmsEdgeHandler

    @Before
    fun setUp() = runBlocking {
        resetDatabase()
        // A client id of its own, so no other client on the broker takes over the session
        Secure.putString(ctx.contentResolver, Secure.ANDROID_ID, "a" + UUID.randomUUID().toString().take(12))
        db.settingsDao().insertSetting(Settings("mqtt_broker_url", "tcp://127.0.0.1:1883"))
        // Only 101 and 102 may be touched; requests for 999 below are refused with 403.
        db.settingsDao().insertSetting(Settings("allowed_rooms", "101,102"))
        mqtt = MqttClientManager(ctx, "T-pms", router.api, db)
        handler = PmsEdgeHandler(ctx, db, router.api, mqtt)
        val end = System.currentTimeMillis() + 10_000
        // Waits up to 10 seconds, polling every 50 ms; a client that fails to connect does not
        // fail setUp.
        while (mqtt.client?.isConnected != true && System.currentTimeMillis() < end) Thread.sleep(50)
    }

    @After
    fun tearDown() {
        runCatching { mqtt.disconnect() }
        router.close()
        resetDatabase()
    }

    /**
     * Reads the response stream to its end, so each Response can be parsed only once.
     */
    private fun json(response: Response) = JSONObject(response.data.bufferedReader().readText())

    @Test
    fun everyRouteAnswers503UntilTheSecretIsProvisioned() {
        val host = object : NanoHTTPD("127.0.0.1", 0) {
            // Every request, whatever its path, is handed to PmsRequestHandling and answered by
            // invoking it.
            override fun serve(session: IHTTPSession): Response = runBlocking { PmsRequestHandling(handler, session)() }
        }
        // Started on an ephemeral port; the finally block stops it even when an assertion fails.
        host.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false)
        try {
            val body = """{"room_number":"101","guest_phone":"9876543210"}"""
            // Ten pairs: every handled route, the POST form of room/update and an unknown path all
            // get the same 503.
            for ((method, path) in listOf("POST" to "checkin", "POST" to "room/enable", "POST" to "checkout",
                    "POST" to "room/checkout", "POST" to "transfer", "PUT" to "room/update", "POST" to "room/update",
                    "GET" to "room/101/status", "GET" to "rooms", "GET" to "unknown")) {
                val conn = URL("http://127.0.0.1:${host.listeningPort}/api/v1/pms/$path").openConnection() as HttpURLConnection
                conn.requestMethod = method
                // An API key is sent, but the missing secret still refuses the request.
                conn.setRequestProperty("X-HotelPulse-API-Key", "key")
                conn.setRequestProperty("Connection", "close") // the 503 leaves the body unread
                if (method != "GET") {
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/json")
                    conn.outputStream.use { it.write(body.toByteArray()) }
                }
                assertEquals("$method $path", 503, conn.responseCode)
                // The 503 body is read from errorStream, because HttpURLConnection gives no
                // inputStream for error codes.
                val answer = JSONObject(conn.errorStream.bufferedReader().readText())
                assertEquals("failed", answer.getString("status"))
                assertTrue(answer.getString("message").contains("not provisioned"))
            }
            // No guest was created, so the check-in body was not acted on.
            assertNull(runBlocking { db.roomGuestDao().getGuestByPhone("9876543210") })
        } finally {
            host.stop()
        }
    }

    @Test
    fun requestsNeedKeyFreshTimestampAndSignature() = runBlocking {
        val secret = "test-secret"
        // A dynamic proxy answers only getHeaders, getMethod and getUri; any other IHTTPSession
        // method returns null.
        fun session(headers: Map<String, String>) = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IHTTPSession::class.java)) { _, m, _ ->
            when (m.name) {
                "getHeaders" -> headers
                "getMethod" -> NanoHTTPD.Method.POST
                "getUri" -> "/api/v1/pms/checkin"
                else -> null
            }
        } as IHTTPSession
        // Lower-case hex HMAC-SHA256 of the timestamp, method, path and body, joined by newlines;
        // a byte 0x0A becomes "0a".
        fun sign(ts: String, body: String) = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret.toByteArray(), "HmacSHA256")) }
            .doFinal("$ts\nPOST\n/api/v1/pms/checkin\n$body".toByteArray()).joinToString("") { "%02x".format(it) }
        val body = """{"room_number":"101"}"""
        // Unix seconds, the unit the timestamp header carries here.
        val now = (System.currentTimeMillis() / 1000).toString()
        fun headers(key: String, ts: String, sig: String) =
            mapOf("x-hotelpulse-api-key" to key, "x-hotelpulse-timestamp" to ts, "x-hotelpulse-signature" to sig)

        // null means accepted. While no registration code is stored, any API key passes.
        assertNull(handler.verifyRequest(session(headers("any", now, sign(now, body))), body, secret))
        // x-api-key is accepted in place of the longer API-key header.
        assertNull(handler.verifyRequest(session(mapOf("x-api-key" to "any", "x-hotelpulse-timestamp" to now, "x-hotelpulse-signature" to sign(now, body))), body, secret))
        // A timestamp 301 seconds in the past, which is old enough to be refused.
        val old = (System.currentTimeMillis() / 1000 - 301).toString()
        // Four refusals: a missing signature, a stale timestamp, the right signature in upper-case
        // hex (so the comparison is case-sensitive) and a signature over a different body.
        for ((headers, message) in listOf(
                mapOf("x-hotelpulse-api-key" to "any", "x-hotelpulse-timestamp" to now) to "Missing required",
                headers("any", old, sign(old, body)) to "Timestamp delta",
                headers("any", now, sign(now, body).uppercase()) to "Invalid HMAC",
                headers("any", now, sign(now, "{}")) to "Invalid HMAC")) {
            val rejected = handler.verifyRequest(session(headers), body, secret)!!
            // Each refusal is a 401 whose JSON message starts with the expected reason.
            assertEquals(Response.Status.UNAUTHORIZED, rejected.status)
            assertTrue(json(rejected).getString("message").startsWith(message))
        }
        // Once a registration code is stored, the API key must equal it.
        db.settingsDao().insertSetting(Settings("registration_code", "REG-1"))
        assertEquals("Invalid API Key", json(handler.verifyRequest(session(headers("any", now, sign(now, body))), body, secret)!!).getString("message"))
        assertNull(handler.verifyRequest(session(headers("REG-1", now, sign(now, body))), body, secret))
        // The idempotency key comes from the header, else from the body's transaction_id.
        assertEquals("k1", handler.extractIdempotencyKey(session(mapOf("x-idempotency-key" to " k1 ")), """{"transaction_id":"t1"}"""))
        assertEquals("t1", handler.extractIdempotencyKey(session(emptyMap()), """{"transaction_id":"t1"}"""))
        assertNull(handler.extractIdempotencyKey(session(emptyMap()), "not json"))
    }

    @Test
    fun roomJobsCheckInStatusUpdateTransferCheckout() = runBlocking {
        // Check-in accepts room and phone in place of room_number and guest_phone, and the reply
        // carries a four-character OTP.
        val checkIn = json(handler.handleCheckIn("""{"room":"101","guest_name":"Mary Ann Lee","phone":"9876543210","persons":2}"""))
        assertEquals("success", checkIn.getString("status"))
        assertEquals(4, checkIn.getJSONObject("data").getString("otp").length)
        // Everything after the first space of guest_name, Ann Lee, becomes the last name.
        assertEquals("Ann Lee", db.roomGuestDao().getGuestByPhone("9876543210")!!.lastName)
        // Gives the stored guest the MAC of the router's seeded active session.
        db.roomGuestDao().addGuest(db.roomGuestDao().getGuestByPhone("9876543210")!!.copy(macAddress = "AA:BB:CC:00:00:01"))

        val status = json(handler.handleRoomStatus("/api/v1/pms/room/101/status")).getJSONObject("data")
        // persons 2 becomes the registered count, and the one MAC match on the router makes
        // connected_count 1.
        assertEquals(listOf("101", true, 2, 1), listOf(status.getString("room_number"), status.getBoolean("is_open"),
            status.getInt("registered_guest_count"), status.getInt("connected_count")))
        // A status path without a room number gives 400.
        assertEquals(Response.Status.BAD_REQUEST, handler.handleRoomStatus("/api/v1/pms/room/status").status)

        // 999 is outside allowed_rooms, so the update is refused and no room is created.
        val refused = handler.handleRoomUpdate("""{"room_number":"999","is_open":true}""")
        assertEquals(Response.Status.FORBIDDEN, refused.status)
        assertNull(db.hotelRoomDao().getRoom("999"))
        // Updating an allowed room that has no row creates it open with the given device limit.
        // createdAt is zeroed so the whole row can be compared.
        assertEquals(Response.Status.OK, handler.handleRoomUpdate("""{"room_number":"102","max_simultaneous_devices":4}""").status)
        assertEquals(HotelRoom("102", 4, true, 0), db.hotelRoomDao().getRoom("102")!!.copy(createdAt = 0))

        // Transfer moves the guests, opens the destination with the old count and closes the source.
        assertEquals(Response.Status.FORBIDDEN, handler.handleGuestTransfer("""{"old_room_number":"101","new_room_number":"999"}""").status)
        // After the transfer, 101 is closed and 102 takes 101's count of 2 in place of its own 4.
        // The router session stays in place.
        assertEquals(Response.Status.OK, handler.handleGuestTransfer("""{"old_room_number":"101","new_room_number":"102"}""").status)
        assertEquals("102", db.roomGuestDao().getGuestByPhone("9876543210")!!.roomNumber)
        assertFalse(db.hotelRoomDao().getRoom("101")!!.isOpen)
        assertEquals(HotelRoom("102", 2, true, 0), db.hotelRoomDao().getRoom("102")!!.copy(createdAt = 0))
        assertEquals(1, router.menu("ip/hotspot/active").size)

        // Checkout closes the room and drops its guests' router sessions.
        assertEquals(Response.Status.OK, handler.handleRoomClose("""{"room_number":"102"}""").status)
        assertTrue(router.menu("ip/hotspot/active").isEmpty())
        assertNull(db.roomGuestDao().getGuestByPhone("9876543210"))
        val rooms = json(handler.handleListRooms()).getJSONObject("data")
        // Both rooms are still listed, and both are closed by now.
        assertEquals(2, rooms.getInt("total_rooms"))
        assertFalse(rooms.getJSONArray("rooms").getJSONObject(1).getBoolean("is_open"))
        // Check-in with neither a room nor a phone gives 400.
        assertEquals(Response.Status.BAD_REQUEST, handler.handleCheckIn("""{"guest_name":"X"}""").status)
    }
}
