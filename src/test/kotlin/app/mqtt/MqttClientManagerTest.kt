/*
 * Tests MqttClientManager's heartbeat, config updates, router commands and PMS events against a
 * live broker, with a cloud client subscribed to hotel/{id}/# and a RouterStandIn behind router
 * commands. setUp seeds the broker URL and router serial and subscribes the cloud before the
 * manager is built, so no early message is lost. It then waits for the connection and for the lock
 * that covers subscribing. Commands go out as signed envelopes, and replies are read from a shared
 * queue filtered by topic. tearDown closes and clears the database singleton between tests.
 */
package app.mqtt

import android.provider.Settings.Secure
import `in`.fenvatia.fusionhotspot.data.AppDatabase
import `in`.fenvatia.fusionhotspot.data.HotelRoom
import `in`.fenvatia.fusionhotspot.data.Settings
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testutil.RouterStandIn

/**
 * The MQTT manager against the local mosquitto (127.0.0.1:1883) and the router stand-in; the
 * "cloud" is a second Paho client on the hotel's topics.
 */
@RunWith(RobolectricTestRunner::class)
class MqttClientManagerTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * Random per test, so runs sharing the broker never cross topics or client ids.
     */
    private val hotelId = "T" + UUID.randomUUID().toString().take(8)
    private val androidId = "a" + UUID.randomUUID().toString().take(12)
    /**
     * Read through getDatabase each time rather than held, since tearDown clears the singleton.
     */
    private val db get() = AppDatabase.getDatabase(ctx)
    private val router = RouterStandIn(https = false)
    private lateinit var manager: MqttClientManager
    private val cloud = MqttClient("tcp://127.0.0.1:1883", "cloud-$androidId", MemoryPersistence())
    /**
     * Every message the cloud sees on the hotel's topics, in arrival order; next drains it.
     */
    private val received = LinkedBlockingQueue<Pair<String, JSONObject>>()

    @Before
    fun setUp() = runBlocking {
        // Set before the manager is built; envelope folds the same id into the signing key.
        Secure.putString(ctx.contentResolver, Secure.ANDROID_ID, androidId)
        db.settingsDao().insertSetting(Settings("mqtt_broker_url", "tcp://127.0.0.1:1883"))
        db.settingsDao().insertSetting(Settings("mikrotik_serial", "HF0123"))
        cloud.connect()
        // Subscribed before the manager exists, so its first heartbeat and replies are queued.
        cloud.subscribe("hotel/$hotelId/#") { topic, msg -> received.add(topic to JSONObject(String(msg.payload))) }
        manager = MqttClientManager(ctx, hotelId, router.api, db)
        waitFor { manager.client?.isConnected == true }
        synchronized(manager) {} // connect holds the lock until its subscriptions are made
    }

    @After
    fun tearDown() {
        // runCatching lets the rest of the teardown run even if the manager never connected.
        runCatching { manager.disconnect() }
        cloud.disconnect()
        router.close()
        // Reflection on INSTANCE closes the singleton and then sets it to null, so the next test
        // does not get the closed database back.
        val field = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
        (field.get(null) as AppDatabase?)?.close()
        field.set(null, null)
    }

    /**
     * Polls every 50 ms for up to 10 s and fails at the deadline. The condition may suspend
     * because it runs inside runBlocking.
     */
    private fun waitFor(condition: suspend () -> Boolean) = runBlocking {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(50)
        }
    }

    /**
     * QoS 1 and not retained, so a command reaches only clients subscribed at the time.
     */
    private fun cloudSends(topic: String, payload: String) = cloud.publish("hotel/$hotelId/$topic", payload.toByteArray(), 1, false)

    /**
     * Discards messages on other topics, so a heartbeat arriving first is not mistaken for a
     * reply; those messages are lost to later calls. Returns null if nothing arrives within 10 s.
     */
    private fun next(topic: String): JSONObject? {
        while (true) {
            val (t, msg) = received.poll(10, TimeUnit.SECONDS) ?: return null
            if (t == "hotel/$hotelId/$topic") return msg
        }
    }

    /**
     * The key is the SHA-256 of the prefix string, hotel id, serial HF0123 and Android id joined
     * by colons. The HMAC-SHA256 covers ts, a dot, then the exact body string, and is sent as
     * lowercase hex beside body and ts. The ts and keyHotel parameters let tests forge stale or
     * wrong-hotel envelopes.
     */
    private fun envelope(command: JSONObject, ts: Long = System.currentTimeMillis(), keyHotel: String = hotelId): String {
        val key = MessageDigest.getInstance("SHA-256").digest("FH-MQTT-SIGN-v1:$keyHotel:HF0123:$androidId".toByteArray())
        val body = command.toString()
        val sig = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }
            .doFinal("$ts.$body".toByteArray()).joinToString("") { "%02x".format(it) }
        return JSONObject().put("payload", body).put("ts", ts).put("sig", sig).toString()
    }

    @Test
    fun heartbeatAndConfigUpdate() {
        // withTimeoutOrNull cuts run off after one second; the test only needs the first heartbeat
        // it publishes.
        runBlocking { withTimeoutOrNull(1_000) { HeartbeatTask(manager).run() } }
        assertEquals("online", next("heartbeat")!!.getString("status"))
        manager.publishUserLogin("9876543210", "AA:BB:CC:00:11:22")
        assertEquals("9876543210", next("users/login")!!.getString("mobile"))

        // Room 999 is outside the update's list, so its absence afterwards shows the update
        // replaces the room set rather than adding to it.
        runBlocking { db.hotelRoomDao().insertRoom(HotelRoom("999", 1, true)) }
        cloudSends("config/update", envelope(JSONObject("""{"allowed_rooms": "101, 102", "hotel_name": "Sea View", "rooms_count": 0}""")))
        waitFor { db.settingsDao().getSettingValue("hotel_name") == "Sea View" }
        waitFor { db.hotelRoomDao().getAllRooms().map { it.roomNumber }.sorted() == listOf("101", "102") }
        // rooms_count 0 still yields rooms_limit 2, the number of rooms in "101, 102".
        runBlocking { assertEquals("2", db.settingsDao().getSettingValue("rooms_limit")) }

        // An update that is not a signed envelope changes nothing (the command after it is answered once it was handled).
        cloudSends("config/update", """{"allowed_rooms": "301", "hotel_name": "Unsigned"}""")
        cloudSends("mikrotik/command", envelope(JSONObject().put("action", "fetch_leases")))
        assertEquals("fetch_leases", next("mikrotik/response")!!.getString("action"))
        // The pause gives any late handling of the unsigned update time to show before the name is
        // checked.
        Thread.sleep(300)
        runBlocking { assertEquals("Sea View", db.settingsDao().getSettingValue("hotel_name")) }
    }

    @Test
    fun signedRouterCommands() {
        val create = JSONObject().put("action", "create_user").put("username", "g101").put("password", "pw1")
        cloudSends("mikrotik/command", envelope(create))
        val reply = next("mikrotik/response")!!
        assertEquals("success", reply.getString("status"))
        // single() also proves exactly one user was created.
        val user = router.menu("ip/hotspot/user").single()
        // The reply's id must be the router's own .id for the new user, which remove_user then
        // sends back.
        assertEquals(listOf("g101", "pw1", user[".id"]), listOf(user["name"], user["password"], reply.getString("id")))

        cloudSends("mikrotik/command", envelope(JSONObject().put("action", "remove_user").put("id", user[".id"])))
        assertEquals("remove_user", next("mikrotik/response")!!.getString("action"))
        assertTrue(router.menu("ip/hotspot/user").isEmpty())

        // Signed for another hotel, or older than the replay window: refused, the router untouched.
        for (bad in listOf(envelope(create, keyHotel = "other"), envelope(create, ts = System.currentTimeMillis() - 600_000))) {
            // The second envelope's ts is 600_000 ms, ten minutes, in the past.
            cloudSends("mikrotik/command", bad)
            assertEquals("invalid_signature", next("mikrotik/response")!!.getString("reason"))
        }
        assertTrue(router.menu("ip/hotspot/user").isEmpty())
    }

    @Test
    fun pmsCheckInAndCheckOutEvents() {
        runBlocking { db.hotelRoomDao().insertRoom(HotelRoom("201", 1, false)) }
        cloudSends("pms/event", envelope(JSONObject("""{"event": "checkin", "room_number": "201", "persons": 3, "guest_first_name": "Asha"}""")))
        // Check-in opens the closed room and sets its guest count from persons.
        waitFor { db.hotelRoomDao().getRoom("201")?.isOpen == true }
        runBlocking { assertEquals(3, db.hotelRoomDao().getRoom("201")!!.registeredGuestCount) }

        cloudSends("pms/event", envelope(JSONObject("""{"event": "checkout", "room_number": "201"}""")))
        waitFor { db.hotelRoomDao().getRoom("201")?.isOpen == false }
    }
}
