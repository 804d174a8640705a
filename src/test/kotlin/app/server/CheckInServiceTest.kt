/*
 * Tests CheckInService.checkIn and closeRoomAndKick on the shared database, a RouterStandIn seeded
 * with three guests' sessions, hosts and bypass bindings, and a MqttClientManager on the local
 * broker. The cloud client listens only to the room-event topic, so events holds room events in
 * publish order. The first test follows check-in through the room row, guest row, SMS, a
 * verifiable OTP and the CHECKIN event, then a refused room that writes nothing. The second test
 * closes one room and checks that only its guests' router entries and rows go. tearDown
 * disconnects both clients, closes the router and calls resetDatabase.
 */
package app.server

import android.provider.Settings.Secure
import android.telephony.SmsManager
import app.auth.OtpService
import app.mqtt.MqttClientManager
import `in`.fenvatia.fusionhotspot.data.AppDatabase
import `in`.fenvatia.fusionhotspot.data.HotelRoom
import `in`.fenvatia.fusionhotspot.data.RoomGuest
import `in`.fenvatia.fusionhotspot.data.Settings
import `in`.fenvatia.fusionhotspot.data.resetDatabase
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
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
import org.robolectric.Shadows.shadowOf
import testutil.RouterStandIn

/**
 * Check-in and close + kick against the database, the router stand-in and the local mosquitto
 * (room events on hotel/{id}/room/event).
 */
@RunWith(RobolectricTestRunner::class)
class CheckInServiceTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val db get() = AppDatabase.getDatabase(ctx)
    private val hotelId = "T" + UUID.randomUUID().toString().take(8)
    /**
     * 9123456789 has a session but no host entry, and its binding names …:09 rather than its
     * session MAC …:02. The host for …:01 is stored in lower case. Each of these needs a different
     * match rule to be removed.
     */
    private val router = RouterStandIn(https = false, seed = mapOf(
        "ip/hotspot/active" to listOf(
            mapOf("user" to "9876543210", "address" to "10.5.50.20", "mac-address" to "AA:BB:CC:00:00:01"),
            mapOf("user" to "9123456789", "address" to "10.5.50.21", "mac-address" to "AA:BB:CC:00:00:02"),
            mapOf("user" to "9000000003", "address" to "10.5.50.30", "mac-address" to "AA:BB:CC:00:00:03")),
        "ip/hotspot/host" to listOf(
            mapOf("mac-address" to "aa:bb:cc:00:00:01", "address" to "10.5.50.20"),
            mapOf("mac-address" to "AA:BB:CC:00:00:03", "address" to "10.5.50.30")),
        "ip/hotspot/ip-binding" to listOf(
            mapOf("mac-address" to "AA:BB:CC:00:00:01", "type" to "bypassed", "comment" to "9876543210"),
            mapOf("mac-address" to "AA:BB:CC:00:00:09", "type" to "bypassed", "comment" to "9123456789"),
            mapOf("mac-address" to "AA:BB:CC:00:00:03", "type" to "bypassed", "comment" to "9000000003"))))
    private lateinit var mqtt: MqttClientManager
    private val cloud = MqttClient("tcp://127.0.0.1:1883", "cloud-$hotelId", MemoryPersistence())
    private val events = LinkedBlockingQueue<JSONObject>()

    @Before
    fun setUp() = runBlocking {
        // A client id of its own, so no other client on the broker takes over the session
        Secure.putString(ctx.contentResolver, Secure.ANDROID_ID, "a" + UUID.randomUUID().toString().take(12))
        db.settingsDao().insertSetting(Settings("mqtt_broker_url", "tcp://127.0.0.1:1883"))
        // Only 101 and 102 may be checked in; 999 is refused below.
        db.settingsDao().insertSetting(Settings("allowed_rooms", "101, 102"))
        cloud.connect()
        cloud.subscribe("hotel/$hotelId/room/event") { _, msg -> events.add(JSONObject(String(msg.payload))) }
        mqtt = MqttClientManager(ctx, hotelId, router.api, db)
        val end = System.currentTimeMillis() + 10_000
        // This wait ends at 10 s without failing; a missing connection shows only when events.poll
        // returns null.
        while (mqtt.client?.isConnected != true && System.currentTimeMillis() < end) Thread.sleep(50)
    }

    @After
    fun tearDown() {
        runCatching { mqtt.disconnect() }
        cloud.disconnect()
        router.close()
        resetDatabase()
    }

    @Test
    fun checkInOpensRoomRegistersGuestAndTextsOtp() = runBlocking {
        val otpService = OtpService(ctx)
        // Named arguments here; the refused call below passes the same parameters by position.
        val result = CheckInService.checkIn(
            db = db, otpService = otpService, mqttClientManager = mqtt, roomNumber = "101", firstName = "Asha",
            lastName = "Rao", phone = "9876543210", registerNo = "R-7", maxDevices = 3, sendSms = true)
        assertTrue(result.errorMessage, result.success)
        val otp = result.generatedOtp!!
        // createdAt is zeroed before comparing. The rest says room 101 is open with its count set
        // from maxDevices, 3.
        assertEquals(HotelRoom("101", 3, true, 0), db.hotelRoomDao().getRoom("101")!!.copy(createdAt = 0))
        val guest = db.roomGuestDao().getGuestByPhone("9876543210")!!
        assertEquals(listOf("101", "Asha", "Rao", "R-7"), listOf(guest.roomNumber, guest.firstName, guest.lastName, guest.registerNo))
        assertTrue(guest.checkedInByReception)

        // Robolectric's shadow of the SmsManager for subscription 1 keeps the last text sent, so
        // its destination and body can be read back.
        val sms = shadowOf(ctx.getSystemService(SmsManager::class.java)!!.createForSubscriptionId(1)).lastSentTextMessageParams
        // The ten-digit number is sent with +91 in front.
        assertEquals("+919876543210", sms.destinationAddress)
        assertTrue(sms.text, sms.text.contains(otp))
        // The code returned in the result is the one OtpService stored for this number.
        assertTrue(otpService.verifyOtp("9876543210", otp))

        val event = events.poll(10, TimeUnit.SECONDS)!!
        // guest_name joins the first and last names with a space.
        assertEquals(listOf("CHECKIN", "101", true, 3, "Asha Rao"),
            listOf(event.getString("event"), event.getString("room_number"), event.getBoolean("is_open"),
                event.getInt("registered_guest_count"), event.getString("guest_name")))

        // A room outside the licence list is refused and nothing is written.
        val refused = CheckInService.checkIn(db, otpService, mqtt, "999", "Ben", null, "9123456789", null, 1, false)
        // Both checks on 999 after the refusal show the room and guest rows were never written.
        assertFalse(refused.success)
        assertTrue(refused.errorMessage!!.contains("not allowed"))
        assertNull(db.hotelRoomDao().getRoom("999"))
        assertNull(db.roomGuestDao().getGuestByPhone("9123456789"))
    }

    @Test
    fun closeRoomAndKickRemovesGuestsAndTheirRouterSessions() = runBlocking {
        // Room 101 has one guest with a device and one without; 102's guest must survive the
        // close.
        db.hotelRoomDao().insertRoom(HotelRoom("101", 2, true))
        db.roomGuestDao().addGuest(RoomGuest("9876543210", "101", "AA:BB:CC:00:00:01", "10.5.50.20"))
        db.roomGuestDao().addGuest(RoomGuest("9123456789", "101", "", "")) // reception-registered, no device yet
        db.roomGuestDao().addGuest(RoomGuest("9000000003", "102", "AA:BB:CC:00:00:03", "10.5.50.30"))

        CheckInService.closeRoomAndKick(db, router.api, mqtt, "101")

        // Matched by MAC (any case) or by the phone as session user / binding comment.
        assertEquals(listOf("9000000003"), router.menu("ip/hotspot/active").map { it["user"] })
        // 9123456789 has no host row and its binding's MAC is not its own, so its session goes by
        // the user name and its binding by the comment.
        assertEquals(listOf("AA:BB:CC:00:00:03"), router.menu("ip/hotspot/host").map { it["mac-address"] })
        assertEquals(listOf("9000000003"), router.menu("ip/hotspot/ip-binding").map { it["comment"] })
        // 0 for 101 and 1 for 102 show the close reached only room 101's guests.
        assertEquals(0, db.roomGuestDao().getConnectedCount("101"))
        assertEquals(1, db.roomGuestDao().getConnectedCount("102"))
        assertFalse(db.hotelRoomDao().getRoom("101")!!.isOpen)
        val event = events.poll(10, TimeUnit.SECONDS)!!
        assertEquals(listOf("CHECKOUT", "101", false), listOf(event.getString("event"), event.getString("room_number"), event.getBoolean("is_open")))
    }
}
