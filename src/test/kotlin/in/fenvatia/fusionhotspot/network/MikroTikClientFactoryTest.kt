/*
 * Runs the app's own MikroTikClientFactory.createApi against a local router process on fixed ports
 * 80 and 443, with settings kept in an in-memory Room database. confirmedScheme and confirmedPort
 * are static fields on the factory that record which scheme and port worked, and setUp clears both
 * so each test starts with neither known. The tests check reads and writes over https at a bare
 * gateway, and that a router without https makes the call fail instead of using http. They also
 * check that changes to gateway and password take effect on an api object already built.
 */
package `in`.fenvatia.fusionhotspot.network

import androidx.room.Room
import `in`.fenvatia.fusionhotspot.data.AppDatabase
import `in`.fenvatia.fusionhotspot.data.Settings
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.HttpException
import testutil.RouterStandIn

/** The app's router client: gateway setting, Basic auth from settings, https on 443, http on 80 only when asked for (fixed ports: run as root). */
@RunWith(RobolectricTestRunner::class)
class MikroTikClientFactoryTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var db: AppDatabase

    @Before
    fun setUp() {
        db = Room.inMemoryDatabaseBuilder(app, AppDatabase::class.java).allowMainThreadQueries().build()
        // Static on the factory, so without this reset a scheme confirmed in one test would carry
        // into the next.
        MikroTikClientFactory.confirmedScheme = null
        MikroTikClientFactory.confirmedPort = null
    }

    @After
    fun tearDown() = db.close()

    /**
     * Later calls reuse keys to change a value, so the tests rely on insertSetting replacing the
     * row stored under the same key.
     */
    private fun settings(vararg kv: Pair<String, String>) = runBlocking {
        kv.forEach { db.settingsDao().insertSetting(Settings(it.first, it.second)) }
    }

    @Test
    fun readsAndWritesTheRouterOverHttpsAtTheStoredGateway() {
        // Fixed ports with a single-record routerboard menu whose serial is read back below.
        RouterStandIn(seed = mapOf("system/routerboard" to mapOf("serial-number" to "HF4242")), httpPort = 80, httpsPort = 443).use { router ->
            settings("mikrotik_gateway" to "127.0.0.1", "mikrotik_username" to router.user, "mikrotik_password" to router.password)
            // The gateway is stored without a scheme; the checks below show the factory settling
            // on https at 443.
            val api = MikroTikClientFactory.createApi(app, db)
            runBlocking {
                assertEquals("HF4242", parseMikroTikMap(api.getRouterboardInfo())["serial-number"])
                // A write as well as a read, checked on the router side after the block.
                api.addIpBinding(mapOf("address" to "10.5.50.9", "type" to "bypassed"))
            }
            assertEquals("https", MikroTikClientFactory.confirmedScheme)
            assertEquals(443, MikroTikClientFactory.confirmedPort)
            assertEquals("bypassed", router.menu("ip/hotspot/ip-binding").single { it["address"] == "10.5.50.9" }["type"])
        }
    }

    @Test
    fun usesPlainHttpOnlyForAnHttpGatewayAndReadsCredentialsPerRequest() {
        // https=false leaves only port 80 serving.
        RouterStandIn(https = false, httpPort = 80).use { router ->
            settings("mikrotik_gateway" to "127.0.0.1", "mikrotik_username" to router.user, "mikrotik_password" to router.password)
            val api = MikroTikClientFactory.createApi(app, db)
            // No https on the router: the login is not sent over plain http instead.
            assertThrows(IOException::class.java) { runBlocking { api.getHotspots() } }
            assertNull(MikroTikClientFactory.confirmedScheme)

            // Same api object: the explicit http scheme and the wrong password apply at once, so a
            // 401 shows both are read per request.
            settings("mikrotik_gateway" to "http://127.0.0.1", "mikrotik_password" to "wrong")
            val e = assertThrows(HttpException::class.java) { runBlocking { api.getHotspots() } }
            assertEquals(401, e.code())
            settings("mikrotik_password" to router.password)
            // The router lists telnet and ftp first among its services.
            runBlocking { assertEquals(listOf("telnet", "ftp"), api.getIpServices().map { it["name"] }.take(2)) }
            assertEquals("http", MikroTikClientFactory.confirmedScheme)
            assertEquals(80, MikroTikClientFactory.confirmedPort)
        }
    }
}
