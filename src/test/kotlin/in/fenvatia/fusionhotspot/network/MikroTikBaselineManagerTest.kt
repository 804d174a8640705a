/*
 * Runs MikroTikBaselineManager against a local python3 router process that serves REST menus, with
 * an in-memory Room database holding the gateway, phone address and hotel name. Each test seeds
 * router menus and builds a manager through manager(). It then calls auditBaseline, applyBaseline
 * or applyGuestSpeedPolicy and reads the router's menus back through RouterStandIn to see what
 * changed. Audits give a NormStatus per check id and a compliance score. Applies give success, an
 * error count and logs, and the logs are used as the failure message when an apply fails.
 */
package `in`.fenvatia.fusionhotspot.network

import androidx.room.Room
import `in`.fenvatia.fusionhotspot.data.AppDatabase
import `in`.fenvatia.fusionhotspot.data.Settings
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testutil.RouterStandIn

@RunWith(RobolectricTestRunner::class)
class MikroTikBaselineManagerTest {
    /**
     * The Robolectric application, used only to build the Room database and the manager.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Rebuilt in setUp before every test, so each test sees empty settings.
     */
    private lateinit var db: AppDatabase

    /** A hotel router: guest hotspot on its own bridge and subnet, staff LAN on the default bridge. */
    private val hotel = mapOf(
        "ip/hotspot" to listOf(mapOf("name" to "hotspot1", "interface" to "bridge-guest", "profile" to "hsprof1", "login-timeout" to "2m")),
        "ip/hotspot/profile" to listOf(mapOf("name" to "hsprof1", "dns-name" to "", "login-by" to "cookie,http-chap")),
        "ip/address" to listOf(
            mapOf("address" to "10.5.50.1/24", "interface" to "bridge-guest"),
            mapOf("address" to "192.168.88.1/24", "interface" to "bridge")
        )
    )

    @Before
    fun setUp() {
        // In-memory so nothing persists between tests; main-thread queries are allowed because the
        // DAO calls run inside runBlocking on the test thread.
        db = Room.inMemoryDatabaseBuilder(app, AppDatabase::class.java).allowMainThreadQueries().build()
    }

    @After
    fun tearDown() = db.close()

    /**
     * Settings go in before the manager is built, and the manager gets router.api, the test's own
     * Retrofit client, not one from MikroTikClientFactory.
     */
    private fun manager(router: RouterStandIn) = runBlocking {
        db.settingsDao().insertSetting(Settings("mikrotik_gateway", router.gateway))
        db.settingsDao().insertSetting(Settings("phone_ip", "10.5.50.254"))
        db.settingsDao().insertSetting(Settings("hotel_name", "Sea View"))
        MikroTikBaselineManager(app, db, router.api)
    }

    /** The address the manager resolved for the phone (stored by NetworkUtils). */
    private fun phoneIp() = runBlocking { db.settingsDao().getSettingValue("phone_ip")!! }

    @Test
    fun auditFindsDriftAndApplyBringsTheRouterToTheBaseline() {
        val router = RouterStandIn(seed = hotel)
        val manager = manager(router)
        // use stops the router process when the block ends; the manager is reused afterwards to
        // see how it handles an unreachable router.
        router.use {
            val before = runBlocking { manager.auditBaseline() }
            val phone = phoneIp()
            assertEquals("Sea View", before.hotelName)
            // Indexes the results by check id so single checks can be asserted; a repeated id
            // would keep its last status.
            val status = before.results.associate { it.id to it.status }
            assertEquals(NormStatus.FAIL, status["SEC-SERVICES"])
            assertEquals(NormStatus.FAIL, status["SEC-ISOLATION"])
            assertEquals(NormStatus.FAIL, status["CON-DNS"])
            assertTrue(before.complianceScore < 85)

            val result = runBlocking { manager.applyBaseline(50, "::ffff:10.5.50.77") }
            assertTrue(result.logs.joinToString("\n"), result.success)
            assertEquals(0, result.errorCount)
            // Only the telnet and ftp entries are picked out; both must end with disabled set to
            // "true".
            assertEquals(listOf("true", "true"), router.menu("ip/service").filter { it["name"] == "telnet" || it["name"] == "ftp" }.map { it["disabled"] })
            val nat = router.menu("ip/firewall/nat")
            // One NAT rule per fixed portal port, compared as a set so rule order does not matter;
            // each must forward to the phone address.
            assertEquals(setOf("8443", "8080", "8081", "8444"), nat.map { it["dst-port"] }.toSet())
            assertTrue(nat.all { it["to-addresses"] == phone })
            val filters = router.menu("ip/firewall/filter")
            assertTrue(filters.any { it["action"] == "drop" && it["src-address"] == "10.5.50.0/24" && it["dst-address"] == "192.168.88.0/24" })
            // The 50 passed to applyBaseline becomes both the queue name suffix 50M and the
            // max-limit 50M/50M.
            assertEquals("50M/50M", router.menu("queue/simple").single { it["name"] == "Total-Hotspot-50M" }["max-limit"])
            assertEquals("10.5.50.77/32", router.menu("queue/simple").single { it["name"] == "Admin-Laptop-Bypass" }["target"])
            assertEquals("Asia/Kolkata", router.record("system/clock")["time-zone-name"])
            // Raised from the seeded 2m.
            assertEquals("15m", router.menu("ip/hotspot").single()["login-timeout"])
            assertEquals("wifi.portal.example", router.menu("ip/hotspot/profile").single()["dns-name"])

            val after = runBlocking { manager.auditBaseline() }
            // After one apply every check must pass; the non-PASS results are the failure message,
            // showing which checks still differ.
            assertEquals(after.results.filter { it.status != NormStatus.PASS }.toString(), 100, after.complianceScore)

            // Someone points the portal name elsewhere: the audit reports drift, a second apply realigns it without duplicating rules.
            val dns = router.menu("ip/dns/static").single()
            // PATCH by the record's .id changes only the address, which is how the drift is
            // produced.
            router.set("ip/dns/static/${dns[".id"]}", mapOf("address" to "10.5.50.200"))
            assertEquals(NormStatus.DRIFT, runBlocking { manager.auditBaseline() }.results.single { it.id == "CON-DNS" }.status)
            assertTrue(runBlocking { manager.applyBaseline(50) }.success)
            assertEquals(phone, router.menu("ip/dns/static").single()["address"])
            // Counts match the first apply, so the second apply reuses existing NAT and filter
            // rules instead of adding copies.
            assertEquals(4, router.menu("ip/firewall/nat").size)
            assertEquals(filters.size, router.menu("ip/firewall/filter").size)
        }
        // Router gone: the apply reports the failure instead of throwing.
        val down = runBlocking { manager.applyBaseline() }
        // With the process stopped, the failure shows up as success false and exactly one error
        // instead of an exception.
        assertFalse(down.success)
        assertEquals(1, down.errorCount)
    }

    @Test
    fun applyLeavesLanDnsOtherSubnetsAndGuestQueuesAlone() {
        // No WAN interface list, and a drop rule for a subnet whose text begins like the LAN's.
        val seed = hotel + mapOf(
            "interface/list" to listOf(mapOf("name" to "LAN")),
            "ip/address" to listOf(mapOf("address" to "10.5.50.1/24", "interface" to "bridge-guest"),
                mapOf("address" to "192.168.1.1/24", "interface" to "bridge")),
            "ip/firewall/filter" to listOf(mapOf("chain" to "forward", "action" to "drop", "src-address" to "10.5.50.0/24", "dst-address" to "192.168.10.0/24")))
        RouterStandIn(seed = seed).use { router ->
            val manager = manager(router)
            // Run first so phoneIp() below returns the address the manager settled on rather than
            // the seeded one.
            runBlocking { manager.auditBaseline() }
            // A guest queue at an address whose text begins with the phone's.
            val guest = phoneIp() + "0/32"
            router.add("queue/simple", mapOf("name" to "guest", "target" to guest, "max-limit" to "5M/5M"))
            val result = runBlocking { manager.applyBaseline(50) }
            assertTrue(result.logs.joinToString("\n"), result.success)
            val filters = router.menu("ip/firewall/filter")
            // With no WAN list no port-53 rule is added, and the audit after the apply reports
            // SEC-DNS-DDOS as WARNING instead of PASS.
            assertTrue(filters.none { it["dst-port"] == "53" })
            assertTrue(filters.any { it["action"] == "drop" && it["src-address"] == "10.5.50.0/24" && it["dst-address"] == "192.168.1.0/24" })
            val queues = router.menu("queue/simple")
            // The guest queue's target and limit must come through the apply unchanged.
            assertEquals(listOf(guest, "5M/5M"), queues.single { it["name"] == "guest" }.let { listOf(it["target"], it["max-limit"]) })
            // The phone gets its own bypass queue at its exact /32 address, separate from the
            // guest queue.
            assertEquals("${phoneIp()}/32", queues.single { it["name"] == "HotelPulse-Phone-Bypass" }["target"])
            assertEquals(NormStatus.WARNING, runBlocking { manager.auditBaseline() }.results.single { it.id == "SEC-DNS-DDOS" }.status)
        }
    }

    @Test
    fun guestSpeedPolicyLimitsEachGuestAndRetunesThePool() {
        // The pool queue starts at 20M/20M with the default queue type, so both values must be
        // rewritten in place.
        val seed = hotel + ("queue/simple" to listOf(mapOf("name" to "hotspot-total", "target" to "10.5.50.0/24", "max-limit" to "20M/20M", "queue" to "default/default")))
        RouterStandIn(seed = seed).use { router ->
            val targets = runBlocking { manager(router).applyGuestSpeedPolicy(10, 5, 60, "10.5.50.77") }
            // Arguments 10 and 5 become the default profile's rate-limit "5M/10M", with the second
            // number written first.
            assertEquals("5M/10M", router.menu("ip/hotspot/user/profile").single { it["name"] == "default" }["rate-limit"])
            val pool = router.menu("queue/simple").single { it["name"] == "hotspot-total" }
            // Argument 60 becomes the pool's 60M/60M, and its queue switches to the two PCQ types,
            // which must also exist in queue/type.
            assertEquals("60M/60M", pool["max-limit"])
            assertEquals("pcq-total-upload/pcq-total-download", pool["queue"])
            assertTrue(router.menu("queue/type").map { it["name"] }.containsAll(listOf("pcq-total-download", "pcq-total-upload")))
            assertEquals("10.5.50.77/32", router.menu("queue/simple").single { it["name"] == "Admin-Laptop-Bypass" }["target"])
            assertEquals("10.5.50.0/24", targets["hotspotSubnet"])
        }
    }
}
