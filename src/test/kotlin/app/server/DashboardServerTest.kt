/*
 * Drives DashboardServer over real sockets. DashboardHarness builds one server per test from the
 * database, a router API client, LicenseManager, an MQTT client and a TLS socket factory, and
 * tears all of them down afterwards. Requests go through call, which sends an optional JSON body
 * and a session cookie and parses every reply as JSON. setupAdmin runs first-run setup to get a
 * token, and each test gets a token this way before its gated calls. The subclass seeds the router
 * with a serial and model, which the licence test reads back.
 */
package app.server

import app.auth.LicenseManager
import app.mqtt.MqttClientManager
import app.network.CryptoHelper
import app.network.SslContextProvider
import `in`.fenvatia.fusionhotspot.data.AppDatabase
import `in`.fenvatia.fusionhotspot.data.Settings
import `in`.fenvatia.fusionhotspot.data.resetDatabase
import `in`.fenvatia.fusionhotspot.network.MikroTikClientFactory
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testutil.RouterStandIn

/**
 * A DashboardServer built as ServerService builds it (database, the app's router client on the
 * stored gateway, LicenseManager, MqttClientManager on the local broker, the TLS socket factory),
 * spoken to over plain HTTP on its dual-mode port, with the router stand-in on http://127.0.0.1:80.
 */
abstract class DashboardHarness {
    protected val ctx = RuntimeEnvironment.getApplication()
    /**
     * A getter rather than a stored value, so every use goes back through AppDatabase.getDatabase,
     * including after resetDatabase in stopServer.
     */
    protected val db: AppDatabase get() = AppDatabase.getDatabase(ctx)
    /**
     * It is open so a subclass can seed router menus. It is read in startServer, after
     * construction, so the subclass override is already set by then.
     */
    protected open val routerSeed: Map<String, Any> = emptyMap()
    protected lateinit var router: RouterStandIn
    protected lateinit var mqtt: MqttClientManager
    protected lateinit var server: DashboardServer
    private val http = OkHttpClient.Builder().readTimeout(60, TimeUnit.SECONDS).build()

    @Before
    fun startServer() = runBlocking {
        router = RouterStandIn(routerSeed, https = false, httpPort = 80)
        // The factory keeps its last confirmed scheme and port on the object itself. Clearing both
        // stops an earlier test's result from steering this one.
        MikroTikClientFactory.confirmedScheme = null
        MikroTikClientFactory.confirmedPort = null
        // The gateway, the router credentials and the broker URL are stored before the API client
        // and the MQTT client are built from this database.
        for ((k, v) in listOf("mikrotik_gateway" to "http://127.0.0.1", "mikrotik_username" to router.user,
                "mikrotik_password" to router.password, "mqtt_broker_url" to "tcp://127.0.0.1:1883")) {
            db.settingsDao().insertSetting(Settings(k, v))
        }
        val api = MikroTikClientFactory.createApi(ctx, db)
        mqtt = MqttClientManager(ctx, "T-dash", api, db)
        // Waits up to 10 seconds for the broker connection, polling every 50 ms. On timeout the
        // loop just ends, and the test goes on without a connected client.
        val end = System.currentTimeMillis() + 10_000
        while (mqtt.client?.isConnected != true && System.currentTimeMillis() < end) Thread.sleep(50)
        // Binding port 0 picks a free port. The socket is closed at once so the server can bind
        // that port.
        val port = ServerSocket(0).use { it.localPort }
        val sslFactory = SslContextProvider.createSslContext(ctx)?.socketFactory
        // No start call follows: the tests send requests to listeningPort straight after
        // construction.
        server = DashboardServer(port, ctx, db, api, LicenseManager(ctx, api, db), mqtt, sslFactory)
    }

    @After
    fun stopServer() {
        server.stop()
        // Disconnect failures, such as from a client that never connected, are ignored so the
        // router and database are still cleaned up.
        runCatching { mqtt.disconnect() }
        router.close()
        resetDatabase()
    }

    /** Status code, JSON body and Set-Cookie of one request; [token] goes in the session cookie. */
    protected fun call(method: String, path: String, body: String? = null, token: String? = null): Triple<Int, JSONObject, String?> {
        // A given body is sent as JSON. A POST without one still gets an empty body, because
        // OkHttp refuses a POST with no body. Other methods send no body.
        val rb = body?.toRequestBody("application/json".toMediaType()) ?: if (method == "POST") "".toRequestBody() else null
        val req = Request.Builder().url("http://127.0.0.1:${server.listeningPort}$path").method(method, rb)
        token?.let { req.header("Cookie", "session_token=$it") }
        http.newCall(req.build()).execute().use { r ->
            val text = r.body!!.string()
            // Every route is expected to answer JSON. Any other reply fails the test, with the
            // method, path, status and raw text in the message.
            val json = runCatching { JSONObject(text) }.getOrElse { error("$method $path -> ${r.code} $text") }
            return Triple(r.code, json, r.header("Set-Cookie"))
        }
    }

    /** First-run setup of "admin"; returns the session token it hands out. */
    protected fun setupAdmin(password: String = "Secret123"): String {
        // The username is fixed to admin and the confirmation always matches. If setup does not
        // return 200, the JSON text becomes the failure message.
        val (code, json, _) = call("POST", "/api/auth/setup", """{"username":"admin","password":"$password","confirmPassword":"$password"}""")
        assertEquals(json.toString(), 200, code)
        return json.getString("token")
    }
}

@RunWith(RobolectricTestRunner::class)
class DashboardServerTest : DashboardHarness() {
    /**
     * A serial and model under system/routerboard. The serial comes back from /api/license in the
     * licence test.
     */
    override val routerSeed = mapOf<String, Any>("system/routerboard" to mapOf("serial-number" to "HF0777", "model" to "RB4011"))

    @Test
    fun setupLoginLogoutAndSessionGate() = runBlocking {
        assertFalse(call("GET", "/api/auth/status").second.getBoolean("isSetupComplete"))
        // The same port answers TLS.
        val tls = SslContextProvider.configureSsl(OkHttpClient.Builder()).build()
        tls.newCall(Request.Builder().url("https://127.0.0.1:${server.listeningPort}/api/auth/status").build()).execute().use {
            assertEquals(200, it.code)
        }
        // A client that connects and sends nothing holds up no other client of the port.
        java.net.Socket("127.0.0.1", server.listeningPort).use {
            val start = System.currentTimeMillis()
            java.net.Socket("127.0.0.1", server.listeningPort).use { s ->
                s.getOutputStream().write("GET /api/auth/status HTTP/1.1\r\nHost: x\r\nConnection: close\r\n\r\n".toByteArray())
                assertTrue(s.getInputStream().bufferedReader().readLine().startsWith("HTTP/1.1 200"))
            }
            assertTrue(System.currentTimeMillis() - start < 2_000)
        }
        assertEquals(401, call("GET", "/api/stats").first)
        // Neither request has a username. Short1, at six characters, is refused while Secret123,
        // at nine, is accepted below. A confirmation that differs by one character is also
        // refused.
        val short = call("POST", "/api/auth/setup", """{"password":"Short1","confirmPassword":"Short1"}""")
        assertEquals(400, short.first)
        assertEquals(400, call("POST", "/api/auth/setup", """{"password":"Secret123","confirmPassword":"Secret124"}""").first)

        // Setup as Admin creates the operator admin, so the name is stored in lower case. The
        // reply returns the token and also sets it as the session_token cookie.
        val (code, json, cookie) = call("POST", "/api/auth/setup", """{"username":"Admin","password":"Secret123","confirmPassword":"Secret123"}""")
        assertEquals(200, code)
        val setupToken = json.getString("token")
        assertTrue(cookie!!.startsWith("session_token=$setupToken;"))
        val admin = db.operatorDao().getByUsername("admin")!!
        // The stored hash equals a fresh CryptoHelper.hashPassword of the same password, so the
        // hash is reproducible from the password alone.
        assertEquals(CryptoHelper.hashPassword("Secret123"), admin.passwordHash)
        assertTrue(admin.permissionsCsv.split(",").contains("operators"))
        assertTrue(call("GET", "/api/auth/status").second.getBoolean("isSetupComplete"))
        // Once setup is complete, a second setup is refused with 403 instead of replacing the
        // admin.
        assertEquals(403, call("POST", "/api/auth/setup", """{"password":"Other1234","confirmPassword":"Other1234"}""").first)

        assertEquals(401, call("POST", "/api/auth/login", """{"username":"admin","password":"Secret12"}""").first)
        assertEquals(401, call("POST", "/api/auth/login", """{"username":"nobody","password":"Secret123"}""").first)
        // " ADMIN " logs in as admin, so login trims the username and ignores case.
        val login = call("POST", "/api/auth/login", """{"username":" ADMIN ","password":"Secret123"}""")
        assertEquals(200, login.first)
        val token = login.second.getString("token")
        assertNotEquals(setupToken, token)
        assertEquals("admin", login.second.getString("role"))

        // Stats with the session: the counts, the router health and the licence block.
        val stats = call("GET", "/api/stats", token = token)
        assertEquals(200, stats.first)
        assertEquals(0, stats.second.getJSONObject("stats").getInt("activeUsers"))
        // The database never stored a licence status, and the licence block reports PENDING.
        assertEquals("PENDING", stats.second.getJSONObject("licenseInfo").getString("status"))

        // Logout ends only the session it was sent with; the setup token still works afterwards.
        assertEquals(200, call("POST", "/api/auth/logout", token = token).first)
        assertEquals(401, call("GET", "/api/stats", token = token).first)
        assertEquals(200, call("GET", "/api/stats", token = setupToken).first)
    }

    @Test
    fun changeAndForgotPassword() = runBlocking {
        val token = setupAdmin()
        val change = { cur: String, new: String -> call("POST", "/api/auth/change-password", """{"currentPassword":"$cur","newPassword":"$new"}""", token).first }
        // With a valid session, a five-character new password is 400 and a wrong current password
        // is 403.
        assertEquals(400, change("Secret123", "short"))
        assertEquals(403, change("Wrong1234", "NewSecret9"))
        assertEquals(200, change("Secret123", "NewSecret9"))
        assertEquals(401, call("POST", "/api/auth/login", """{"username":"admin","password":"Secret123"}""").first)
        assertEquals(200, call("POST", "/api/auth/login", """{"username":"admin","password":"NewSecret9"}""").first)
        // The new hash is also written to the dashboard_password_hash setting.
        assertEquals(CryptoHelper.hashPassword("NewSecret9"), db.settingsDao().getSettingValue("dashboard_password_hash"))

        // Forgot password needs no session, resets the admin to a temporary password and ends every session.
        val (code, json, _) = call("POST", "/api/auth/forgot-password")
        assertEquals(200, code)
        assertTrue(json.getBoolean("success"))
        // The setup token stops working after the reset, and so does the changed password.
        assertEquals(401, call("GET", "/api/stats", token = token).first)
        assertEquals(401, call("POST", "/api/auth/login", """{"username":"admin","password":"NewSecret9"}""").first)
        // The reset marks the password as the default and writes the same hash to the setting and
        // to the admin operator row.
        assertEquals("true", db.settingsDao().getSettingValue("dashboard_password_is_default"))
        assertEquals(db.settingsDao().getSettingValue("dashboard_password_hash"), db.operatorDao().getByUsername("admin")!!.passwordHash)
    }

    @Test
    fun operatorsAndProfile() = runBlocking {
        val token = setupAdmin()
        val create = { body: String -> call("POST", "/api/operators", body, token) }
        // A two-character username is refused with 400, and so is a five-character password.
        assertEquals(400, create("""{"username":"ab","displayName":"A","password":"secret1"}""").first)
        assertEquals(400, create("""{"username":"ravi","displayName":"Ravi","password":"12345"}""").first)
        // Ravi is stored as ravi, so a later ravi clashes with it (409) whatever its case. The
        // permissions array is kept in order as a comma list.
        assertEquals(200, create("""{"username":"Ravi","displayName":"Ravi","password":"secret1","permissions":["rooms","guests"]}""").first)
        assertEquals(409, create("""{"username":"ravi","displayName":"Ravi 2","password":"secret2"}""").first)
        assertEquals("rooms,guests", db.operatorDao().getByUsername("ravi")!!.permissionsCsv)

        // The admin account cannot be deactivated (403), and an unknown username gives 404. A
        // single update can set display name, role and password together.
        assertEquals(403, call("POST", "/api/operators/admin", """{"isActive":false}""", token).first)
        assertEquals(404, call("POST", "/api/operators/ghost", """{"role":"admin"}""", token).first)
        assertEquals(200, call("POST", "/api/operators/ravi", """{"displayName":"Ravi K","role":"admin","password":"newpass1"}""", token).first)
        val ravi = call("POST", "/api/auth/login", """{"username":"ravi","password":"newpass1"}""")
        assertEquals("admin", ravi.second.getString("role"))

        // The profile route acts on the caller's own session. The reply echoes the new values, and
        // the display name reaches the operator row.
        val profile = call("POST", "/api/profile", """{"displayName":"Ravi Kumar","avatar":"manager_female"}""", ravi.second.getString("token"))
        assertEquals(listOf("Ravi Kumar", "manager_female"), listOf(profile.second.getString("displayName"), profile.second.getString("avatar")))
        assertEquals("Ravi Kumar", db.operatorDao().getByUsername("ravi")!!.displayName)
    }

    @Test
    fun settingsVouchersAndLicence() = runBlocking {
        val token = setupAdmin()
        assertEquals(200, call("POST", "/api/settings/hotel", """{"hotelName":"Sea View","hotelPhone":"0471 220000"}""", token).first)
        assertEquals("Sea View", db.settingsDao().getSettingValue("hotel_name"))
        assertEquals("0471 220000", db.settingsDao().getSettingValue("hotel_phone"))
        assertEquals(200, call("POST", "/api/settings/checkin-fields", """{"registerNo":true}""", token).first)
        assertEquals("""{"registerNo":true}""", db.settingsDao().getSettingValue("checkin_fields"))
        // An ftp URL is refused with 400; an https URL is kept.
        assertEquals(400, call("POST", "/api/settings/success-redirect", """{"url":"ftp://x"}""", token).first)
        assertEquals(200, call("POST", "/api/settings/success-redirect", """{"url":"https://hotel.example/hi"}""", token).first)
        assertEquals("https://hotel.example/hi", db.settingsDao().getSuccessRedirectUrl())

        assertEquals(400, call("POST", "/api/vouchers", """{"quantity":0}""", token).first)
        val gen = call("POST", "/api/vouchers", """{"quantity":3,"prefix":"HX","uptime_limit_min":60}""", token)
        assertEquals(200, gen.first)
        val codes = (0 until 3).map { gen.second.getJSONArray("vouchers").getJSONObject(it).getString("code") }
        // Three distinct codes, each HX plus six more characters, for a length of 8.
        assertTrue(codes.toString(), codes.distinct().size == 3 && codes.all { it.startsWith("HX") && it.length == 8 })
        assertEquals(60, db.voucherDao().getByCode(codes[0])!!.uptimeLimitMin)
        // With three unused vouchers still out, another batch is refused with 409 along with the
        // count of outstanding ones.
        val again = call("POST", "/api/vouchers", """{"quantity":1}""", token)
        assertEquals(409, again.first)
        assertEquals(3, again.second.getInt("outstanding"))
        // The list filters by prefix. uptimeSec is the stored 60 minutes times 60, which is 3600.
        val list = call("GET", "/api/vouchers?prefix=HX", token = token).second
        assertEquals(3, list.getJSONObject("counts").getInt("unused"))
        assertEquals(3600, list.getJSONArray("vouchers").getJSONObject(0).getInt("uptimeSec"))

        // Licence status needs no session; the serial is probed on the router and kept.
        db.settingsDao().insertSetting(Settings("router_probe_candidates", "127.0.0.1"))
        val licence = call("GET", "/api/license").second
        assertEquals(listOf("PENDING", "HF0777", "Sea View"),
            listOf(licence.getString("status"), licence.getString("serial"), licence.getString("hotelName")))
        assertEquals("HF0777", db.settingsDao().getSettingValue("mikrotik_serial"))
    }
}
