package app.server

import android.provider.Settings.Secure
import android.telephony.SmsManager
import androidx.room.Room
import app.auth.LicenseManager
import app.auth.OtpService
import app.mqtt.MqttClientManager
import app.network.SslContextProvider
import `in`.fenvatia.fusionhotspot.data.AppDatabase
import `in`.fenvatia.fusionhotspot.data.HotelRoom
import `in`.fenvatia.fusionhotspot.data.RoomGuest
import `in`.fenvatia.fusionhotspot.data.Settings
import `in`.fenvatia.fusionhotspot.network.MikroTikClientFactory
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.cert.X509Certificate
import java.util.UUID
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLServerSocketFactory
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testutil.RouterStandIn

/** The guest portal end to end: built as ServerService builds it, router stand-in behind it. */
@RunWith(RobolectricTestRunner::class)
class PortalFlowTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val db = Room.inMemoryDatabaseBuilder(ctx, AppDatabase::class.java).allowMainThreadQueries().build()
    private val mac = "AA:BB:CC:00:11:22"
    private val router = RouterStandIn(https = false, seed = mapOf(
        "ip/hotspot/host" to listOf(mapOf("mac-address" to mac, "address" to "127.0.0.1")),
        "ip/dhcp-server/lease" to listOf(mapOf("mac-address" to mac, "address" to "127.0.0.1", "host-name" to "pixel-7"))))
    private lateinit var mqtt: MqttClientManager
    private lateinit var portal: CaptivePortalServer
    private var scheme = "http"

    @Before
    fun setUp() = runBlocking {
        // A client id of its own on the shared broker (it is derived from ANDROID_ID).
        Secure.putString(ctx.contentResolver, Secure.ANDROID_ID, "portal-" + UUID.randomUUID().toString().take(8))
        val settings = db.settingsDao()
        settings.insertSetting(Settings("mikrotik_gateway", router.gateway))
        settings.insertSetting(Settings("mikrotik_username", router.user))
        settings.insertSetting(Settings("mikrotik_password", router.password))
        settings.insertSetting(Settings("mqtt_broker_url", "tcp://127.0.0.1:1883"))
        // 9000000001 is registered in room 101 below but is blocked here.
        settings.insertSetting(Settings("blocked_numbers", "9000000001"))
        db.hotelRoomDao().insertRoom(HotelRoom("101", 2, true))
        db.roomGuestDao().addGuest(RoomGuest("9876543210", "101", "", ""))
        db.roomGuestDao().addGuest(RoomGuest("9000000001", "101", "", ""))
    }

    private fun startPortal(sslFactory: SSLServerSocketFactory?) {
        val api = MikroTikClientFactory.createApi(ctx, db)
        mqtt = MqttClientManager(ctx, "T1", api, db)
        // The OTP store is shared by every OtpService in the app: start each test with it empty.
        val otpService = OtpService(ctx).apply { otpRecords.clear(); requestTimes.clear() }
        // Port 0 lets the server choose a port; listeningPort reports it after start.
        portal = CaptivePortalServer(0, otpService, api, db, LicenseManager(ctx, api, db), mqtt, ctx, sslFactory)
        portal.start()
        scheme = if (sslFactory != null) "https" else "http"
    }

    @After
    fun tearDown() {
        if (::portal.isInitialized) portal.stop()
        if (::mqtt.isInitialized) runCatching { mqtt.disconnect() }
        router.close()
        db.close()
    }

    private fun call(path: String, form: Map<String, String>? = null): Pair<Int, String> {
        val conn = URL("$scheme://127.0.0.1:${portal.listeningPort}$path").openConnection() as HttpURLConnection
        // The client trusts any certificate and any host name, so it can reach the portal over
        // TLS.
        if (conn is HttpsURLConnection) {
            val trustAll = object : X509TrustManager {
                override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}
                override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}
                override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
            }
            conn.sslSocketFactory = SSLContext.getInstance("TLS").apply { init(null, arrayOf(trustAll), null) }.socketFactory
            conn.hostnameVerifier = javax.net.ssl.HostnameVerifier { _, _ -> true }
        }
        // Redirects are not followed, so a redirect's own status reaches the assertion.
        conn.instanceFollowRedirects = false
        if (form != null) {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            // Form values are URL-encoded and keys are sent as they are, so +91 98765 43210
            // arrives with its plus and spaces intact.
            conn.outputStream.use { out ->
                out.write(form.entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }.toByteArray())
            }
        }
        val code = conn.responseCode
        // Error replies come from errorStream, which may be null; a missing body reads as an empty
        // string.
        val body = (if (code < 400) conn.inputStream else conn.errorStream)?.bufferedReader()?.readText() ?: ""
        return code to body
    }

    /**
     * The last text sent through the SmsManager of subscription 1, read via the Robolectric
     * shadow.
     */
    private fun sentSms() = shadowOf(ctx.getSystemService(SmsManager::class.java)!!.createForSubscriptionId(1)).lastSentTextMessageParams

    @Test
    fun otpLoginOverTlsAuthorizesTheDeviceOnTheRouter() = runBlocking {
        // TLS through the server socket factory from SslContextProvider.
        startPortal(SslContextProvider.createSslContext(ctx)!!.serverSocketFactory)
        val (pageCode, page) = call("/")
        assertEquals(200, pageCode)
        assertTrue(page.contains("action=\"/otp/request\""))

        // The spaced +91 form is normalised: the SMS goes to +919876543210, and the page later
        // names the ten-digit 9876543210.
        assertEquals(200, call("/otp/request", mapOf("phone" to "+91 98765 43210")).first)
        val sms = sentSms()
        assertEquals("+919876543210", sms.destinationAddress)
        // The four digits after "code: " in the SMS text.
        val otp = Regex("code: (\\d{4})").find(sms.text)!!.groupValues[1]
        // The device now has a pending authorization: the portal asks for the code.
        assertTrue(call("/").second.contains("A code was sent to 9876543210"))

        // Any other four-digit value is wrong; 1000 is used unless it is the real code.
        val wrong = if (otp == "1000") "1001" else "1000"
        assertEquals(401, call("/otp/verify", mapOf("phone" to "9876543210", "otp" to wrong)).first)
        val (okCode, ok) = call("/otp/verify", mapOf("phone" to "9876543210", "otp" to otp))
        assertEquals(200, okCode)
        assertTrue(ok.contains("You are connected"))

        // Verification put one active router session on this phone and MAC and marked the host
        // authorized.
        val active = router.menu("ip/hotspot/active").single()
        assertEquals("9876543210", active["user"])
        assertEquals(mac, active["mac-address"])
        assertEquals("true", router.menu("ip/hotspot/host").single()["authorized"])
        val session = db.sessionDao().getActiveSessionByMac(mac)!!
        // guestId is the phone as a number, and the device type includes the DHCP host-name.
        assertEquals(9876543210L, session.guestId)
        assertEquals("Mobile Phone (pixel-7)", session.deviceType)
        // The guest record takes its room from the registered room guest, and the room guest takes
        // the device's MAC.
        assertEquals("101", db.guestDao().getGuestByMobile("9876543210")!!.roomNumber)
        assertEquals(mac, db.roomGuestDao().getGuestByPhone("9876543210")!!.macAddress)
        // Nothing pending is left, and the code cannot be used twice.
        assertNull(db.magicLinkDao().getActivePendingByMacOrIp(mac, "127.0.0.1"))
        assertEquals(401, call("/otp/verify", mapOf("phone" to "9876543210", "otp" to otp)).first)

        // Sent back to the portal after the router lost the login: logged in again.
        router.api.removeActiveSession(router.menu("ip/hotspot/active").single().getValue(".id"))
        assertTrue(call("/").second.contains("You are connected"))
        assertEquals(mac, router.menu("ip/hotspot/active").single()["mac-address"])
    }

    @Test
    fun magicLinkCompletesThePendingAuthorization() = runBlocking {
        startPortal(null)
        assertEquals(200, call("/otp/request", mapOf("phone" to "9876543210")).first)
        // The SMS also carries a link token made of word characters and hyphens.
        val token = Regex("token=([\\w-]+)").find(sentSms().text)!!.groupValues[1]
        // Requesting a code leaves a pending authorization for this MAC and address.
        assertNotNull(db.magicLinkDao().getActivePendingByMacOrIp(mac, "127.0.0.1"))

        val (code, body) = call("/magic?token=$token")
        assertEquals(200, code)
        assertTrue(body.contains("You are connected"))
        assertEquals("9876543210", router.menu("ip/hotspot/active").single()["user"])
        assertTrue(db.sessionDao().getActiveSessionByMac(mac)!!.isActive)
        // A used token and an unknown one both get 410.
        assertEquals(410, call("/magic?token=$token").first)
        assertEquals(410, call("/magic?token=unknown").first)
    }

    @Test
    fun noDeviceIsAuthorizedWhileTheLicenceIsExpired() = runBlocking {
        startPortal(null)
        assertEquals(200, call("/otp/request", mapOf("phone" to "9876543210")).first)
        val otp = Regex("code: (\\d{4})").find(sentSms().text)!!.groupValues[1]
        // The licence expires after the code was sent but before it is checked.
        db.settingsDao().insertSetting(Settings("license_status", "EXPIRED"))
        val (code, body) = call("/otp/verify", mapOf("phone" to "9876543210", "otp" to otp))
        assertEquals(403, code)
        assertTrue(body.contains("Wi-Fi access is suspended"))
        // No hotspot user, active session or local session was created.
        assertTrue(router.menu("ip/hotspot/user").isEmpty())
        assertTrue(router.menu("ip/hotspot/active").isEmpty())
        assertNull(db.sessionDao().getActiveSessionByMac(mac))
    }

    @Test
    fun refusesEmptyBlockedUnregisteredAndTooFrequentRequests() = runBlocking {
        startPortal(null)
        // A blank phone gives 400 on both routes.
        assertEquals(400, call("/otp/request", mapOf("phone" to " ")).first)
        assertEquals(400, call("/otp/verify", mapOf("phone" to "", "otp" to "1234")).first)
        // The blocked number still matches after its +91 and spaces are normalised.
        assertEquals(403, call("/otp/request", mapOf("phone" to "+91 90000 00001")).first)
        // A phone registered to no room gives 403.
        assertEquals(403, call("/otp/request", mapOf("phone" to "9123456789")).first)
        // A guest of a closed room is also refused; reopening the room lets the same phone
        // through.
        db.hotelRoomDao().updateRoomStatus("101", false)
        assertEquals(403, call("/otp/request", mapOf("phone" to "9876543210")).first)
        db.hotelRoomDao().updateRoomStatus("101", true)
        assertEquals(200, call("/otp/request", mapOf("phone" to "9876543210")).first)
        // A second request straight after the first gives 429.
        val (code, body) = call("/otp/request", mapOf("phone" to "9876543210"))
        assertEquals(429, code)
        assertTrue(body.contains("Please wait"))
        // Ten requests a minute from one address; the eleventh is refused before anything else.
        repeat(3) { assertEquals(401, call("/otp/verify", mapOf("phone" to "9876543210", "otp" to "0000")).first) }
        assertEquals(429, call("/otp/verify", mapOf("phone" to "9876543210", "otp" to "0000")).first)
        // None of the attempts logged the device in.
        assertTrue(router.menu("ip/hotspot/active").isEmpty())
    }
}
