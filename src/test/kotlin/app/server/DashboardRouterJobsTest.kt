/*
 * Calls the dashboard's HTTP routes through DashboardHarness, using call, which returns a status
 * code with a JSON body, and a token from setupAdmin passed to every route. The router seed gives
 * two guests an active session each and a bypass binding commented with their phone, plus a
 * routerboard serial and model, a hotspot, a profile and addresses. The first test takes rooms
 * from sync through limit, reception check-in, toggle, and close plus kick. The second test covers
 * stats, number blocking, kicking and MAC bindings. The third covers router settings, link test,
 * stats, content filter, baseline queue and speed policy, each read back from the database or the
 * router's menus.
 */
package app.server

import android.telephony.SmsManager
import `in`.fenvatia.fusionhotspot.data.RoomGuest
import `in`.fenvatia.fusionhotspot.data.Session
import `in`.fenvatia.fusionhotspot.data.Settings
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The dashboard's room, guest and router jobs, each through its route, against the router stand-in. */
@RunWith(RobolectricTestRunner::class)
class DashboardRouterJobsTest : DashboardHarness() {
    /**
     * 9876543210 and 9123456789 each have an active session and a binding, at …:01 and …:02
     * respectively.
     */
    override val routerSeed = mapOf<String, Any>(
        "system/routerboard" to mapOf("serial-number" to "HF0777", "model" to "RB4011"),
        "ip/hotspot" to listOf(mapOf("name" to "hotspot1", "interface" to "bridge-guest", "profile" to "hsprof1")),
        "ip/hotspot/profile" to listOf(mapOf("name" to "hsprof1", "dns-name" to "")),
        "ip/address" to listOf(mapOf("address" to "10.5.50.1/24", "interface" to "bridge-guest"),
            mapOf("address" to "192.168.88.1/24", "interface" to "bridge")),
        "ip/hotspot/active" to listOf(
            mapOf("user" to "9876543210", "address" to "10.5.50.20", "mac-address" to "AA:BB:CC:00:00:01"),
            mapOf("user" to "9123456789", "address" to "10.5.50.21", "mac-address" to "AA:BB:CC:00:00:02")),
        "ip/hotspot/ip-binding" to listOf(
            mapOf("mac-address" to "AA:BB:CC:00:00:01", "type" to "bypassed", "comment" to "9876543210"),
            mapOf("mac-address" to "AA:BB:CC:00:00:02", "type" to "bypassed", "comment" to "9123456789")))

    /**
     * The users still holding a session, read after each step to see who was kicked.
     */
    private fun activeUsers() = router.menu("ip/hotspot/active").map { it["user"] }

    @Test
    fun roomsCheckInLimitToggleAndClose() = runBlocking {
        val token = setupAdmin()
        db.settingsDao().insertSetting(Settings("allowed_rooms", "101,102"))
        // With sync=true, the listing returns rows for exactly the two allowed rooms; sorting
        // removes any order dependence.
        val rooms = call("GET", "/api/rooms?sync=true", token = token).second.getJSONArray("rooms")
        assertEquals(listOf("101", "102"), (0 until rooms.length()).map { rooms.getJSONObject(it).getString("roomNumber") }.sorted())

        // A limit of 5 is refused and 3 is accepted; the accepted limit is stored as
        // registeredGuestCount.
        assertEquals(400, call("POST", "/api/rooms/101/limit", """{"limit":5}""", token).first)
        assertEquals(200, call("POST", "/api/rooms/101/limit", """{"limit":3}""", token).first)
        assertEquals(3, db.hotelRoomDao().getRoom("101")!!.registeredGuestCount)

        // Reception check-in opens the room, registers the guest and texts the OTP.
        assertEquals(403, call("POST", "/api/rooms/999/checkin", """{"phone":"9000000001"}""", token).first)
        // Room 999 is outside allowed_rooms and gives 403; a body with no phone gives 400.
        assertEquals(400, call("POST", "/api/rooms/101/checkin", """{"firstName":"Asha"}""", token).first)
        // The reply carries the generated otp, which is then found in the text message.
        val checkIn = call("POST", "/api/rooms/101/checkin", """{"firstName":"Asha","phone":"9876543210","maxDevices":2}""", token)
        assertEquals(200, checkIn.first)
        val otp = checkIn.second.getString("otp")
        val sms = shadowOf(ctx.getSystemService(SmsManager::class.java)!!.createForSubscriptionId(1)).lastSentTextMessageParams
        assertTrue(sms.text, sms.text.contains(otp))
        assertTrue(db.hotelRoomDao().getRoom("101")!!.isOpen)
        assertEquals("101", db.roomGuestDao().getGuestByPhone("9876543210")!!.roomNumber)

        // Closing by toggle kicks the room's guest off the router.
        val toggled = call("POST", "/api/rooms/101/toggle", "", token)
        // With an empty body, the room that check-in opened closes.
        assertFalse(toggled.second.getBoolean("isOpen"))
        assertFalse(db.hotelRoomDao().getRoom("101")!!.isOpen)
        // Only 9876543210 was a guest of 101, so 9123456789 keeps its session.
        assertEquals(listOf("9123456789"), activeUsers())
        assertNull(db.roomGuestDao().getGuestByPhone("9876543210"))
        assertTrue(call("POST", "/api/rooms/102/toggle", """{"isOpen":true}""", token).second.getBoolean("isOpen"))

        // Close + kick of room 102 and a device on it that is not registered as its guest.
        assertEquals(200, call("POST", "/api/rooms/102/close/AA:BB:CC:00:00:02", token = token).first)
        // The MAC in the path is 9123456789's device, which is not registered to 102, yet its
        // session is kicked too.
        assertFalse(db.hotelRoomDao().getRoom("102")!!.isOpen)
        assertEquals(emptyList<String?>(), activeUsers())
    }

    @Test
    fun statsKickBlockMacBindingAndRemoveBinding() = runBlocking {
        val token = setupAdmin()
        // Stats list a session's guest (guestId = the room guest's phone) with the MAC the router's binding names.
        db.roomGuestDao().addGuest(RoomGuest("9876543210", "101", "", "10.5.50.20"))
        // guestId is the phone as a Long. The MAC is empty in the guest row and "unknown" in the
        // session, so the …:01 in stats can only come from the binding commented with this phone.
        db.sessionDao().insertSession(Session(guestId = 9876543210L, macAddress = "unknown", ipAddress = "10.5.50.20",
            startTime = System.currentTimeMillis(), isActive = true))
        val stats = call("GET", "/api/stats", token = token).second
        assertEquals(1, stats.getJSONObject("stats").getInt("activeUsers"))
        val recent = stats.getJSONArray("recentUsers").getJSONObject(0)
        assertEquals(listOf("9876543210", "101", "AA:BB:CC:00:00:01"), listOf(recent.getString("phone"), recent.getString("room"), recent.getString("mac")))

        // Five digits fail. The spaced +91 form is stored as ten digits.
        assertEquals(400, call("POST", "/api/blocked-numbers", """{"number":"12345"}""", token).first)
        assertEquals(200, call("POST", "/api/blocked-numbers", """{"number":"+91 98765 43210"}""", token).first)
        assertEquals("9876543210", db.settingsDao().getSettingValue("blocked_numbers"))
        // Blocking the number also kicks its session, leaving only 9123456789.
        assertEquals(listOf("9123456789"), activeUsers())

        // A lower-case MAC in the query still finds the …:02 session and its binding, after which
        // no bindings remain.
        assertEquals(200, call("POST", "/api/guests/kick?mac=aa:bb:cc:00:00:02", "", token).first)
        assertEquals(emptyList<String?>(), activeUsers())
        assertTrue(router.menu("ip/hotspot/ip-binding").isEmpty())

        // Five octets are rejected for length.
        val bad = call("POST", "/api/bindings/blocked", """{"mac":"AA:BB:CC:DD:EE"}""", token)
        assertEquals(400, bad.first)
        assertTrue(bad.second.getString("error").startsWith("Invalid MAC length"))
        // A well-formed six-octet address of all ff is refused as well.
        assertEquals(400, call("POST", "/api/bindings/blocked", """{"mac":"ff-ff-ff-ff-ff-ff"}""", token).first)
        // Dash-separated lower case is accepted and stored colon-separated in upper case.
        assertEquals(200, call("POST", "/api/bindings/bypassed", """{"mac":"aa-bb-cc-dd-ee-ff","comment":"Front desk"}""", token).first)
        val binding = router.menu("ip/hotspot/ip-binding").single()
        assertEquals(listOf("AA:BB:CC:DD:EE:FF", "bypassed", "Front desk"), listOf(binding["mac-address"], binding["type"], binding["comment"]))
        // The path may use dashes too.
        assertEquals(200, call("DELETE", "/api/bindings/AA-BB-CC-DD-EE-FF", token = token).first)
        assertTrue(router.menu("ip/hotspot/ip-binding").isEmpty())
        // With the router unreachable a removal by MAC is an error, not "already removed".
        router.close()
        assertEquals(500, call("DELETE", "/api/bindings/AA-BB-CC-DD-EE-FF", token = token).first)
    }

    @Test
    fun routerSettingsTestLinkStatsAndPolicies() = runBlocking {
        val token = setupAdmin()
        val settings = call("GET", "/api/router/settings", token = token).second
        // The gateway is the RouterStandIn's plain-http address; for the password, only
        // hasPassword is checked.
        assertEquals(listOf("http://127.0.0.1", "HotelPulse", true), listOf(settings.getString("gateway"), settings.getString("username"), settings.getBoolean("hasPassword")))
        // An empty body is a 400.
        assertEquals(400, call("POST", "/api/router/settings", "", token).first)

        // A stored password is not sent to another gateway; the stored one answers on :80.
        val foreign = call("POST", "/api/router/test", """{"gateway":"10.9.9.9"}""", token).second
        assertFalse(foreign.getBoolean("success"))
        // An empty object tests the stored gateway and credentials.
        val link = call("POST", "/api/router/test", "{}", token).second
        assertTrue(link.toString(), link.getBoolean("success"))
        // The link test reports the seeded model and serial and the scheme it bonded over, http
        // here, and also saves the serial.
        assertEquals(listOf("RB4011", "HF0777", "http"), listOf(link.getString("model"), link.getString("serial"), link.getString("bondedScheme")))
        assertEquals("HF0777", db.settingsDao().getSettingValue("mikrotik_serial"))

        val stats = call("GET", "/api/router/stats", token = token).second
        assertTrue(stats.getJSONArray("interfaces").length() > 0)
        assertEquals("RB4011", stats.getJSONObject("routerHealth").getString("model"))

        // dns1 "1.1.1" has only three octets, so the custom level is refused.
        assertEquals(400, call("POST", "/api/router/content-filter", """{"enabled":true,"level":"custom","dns1":"1.1.1","dns2":"8.8.8.8"}""", token).first)
        assertEquals(200, call("POST", "/api/router/content-filter", """{"enabled":true,"level":"security_only"}""", token).first)
        assertEquals(listOf("true", "1.1.1.2"), listOf("content_filter_enabled", "content_filter_dns1").map { db.settingsDao().getSettingValue(it) })

        db.settingsDao().insertSetting(Settings("phone_ip", "10.5.50.254"))
        val baseline = call("POST", "/api/router/baseline", """{"bandwidthMbps":50,"adminIp":"10.5.50.77"}""", token).second
        assertTrue(baseline.toString(), baseline.getBoolean("success"))
        // A 50 Mbps baseline makes a simple queue Total-Hotspot-50M with max-limit 50M/50M.
        assertEquals("50M/50M", router.menu("queue/simple").single { it["name"] == "Total-Hotspot-50M" }["max-limit"])
        call("POST", "/api/router/speed-policy", """{"downloadMbps":20,"uploadMbps":8}""", token)
        // Download 20 and upload 8 become rate-limit 8M/20M on the default profile, with upload
        // first.
        assertEquals("8M/20M", router.menu("ip/hotspot/user/profile").single { it["name"] == "default" }["rate-limit"])

        // Save stores only the fields given.
        assertEquals(200, call("POST", "/api/router/settings", """{"username":"ops"}""", token).first)
        assertEquals("ops", db.settingsDao().getSettingValue("mikrotik_username"))
    }
}
