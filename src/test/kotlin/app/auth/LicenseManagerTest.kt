/*
 * Tests LicenseManager against an in-memory Room database, using direct reads and writes of its
 * Settings rows and the status broadcasts Robolectric records for the application. The first test
 * points activation at a RouterStandIn holding a serial and a version. It expects both router
 * facts to be stored, and then, when the licence call fails, the local fallback should leave the
 * licence TAMPERED. The second test seeds settings that break several local rules at once and
 * expects the stored outcome to be TAMPERED.
 */
package app.auth

import androidx.room.Room
import `in`.fenvatia.fusionhotspot.data.AppDatabase
import `in`.fenvatia.fusionhotspot.data.Settings
import `in`.fenvatia.fusionhotspot.network.MikroTikApi
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import retrofit2.Retrofit
import testutil.RouterStandIn

@RunWith(RobolectricTestRunner::class)
class LicenseManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * allowMainThreadQueries is needed because the helpers below run DAO calls on the test thread
     * through runBlocking. Each test instance builds its own database, and closeDb closes it.
     */
    private val db = Room.inMemoryDatabaseBuilder(app, AppDatabase::class.java).allowMainThreadQueries().build()

    @After
    fun closeDb() = db.close()

    /**
     * Writes each key/value pair as its own Settings row and blocks until all are written, so the
     * manager built afterwards reads them.
     */
    private fun put(vararg kv: Pair<String, String>) = runBlocking { kv.forEach { db.settingsDao().insertSetting(Settings(it.first, it.second)) } }
    private fun setting(key: String) = runBlocking { db.settingsDao().getSettingValue(key) }
    /**
     * Keeps only licence-status broadcasts, in the order they were sent, reduced to their status
     * extras. A test can then check both how many status changes went out and what each one
     * carried.
     */
    private fun statusBroadcasts() = shadowOf(app).broadcastIntents
        .filter { it.action == "in.fenvatia.fusionhotspot.LICENSE_STATUS_CHANGED" }.map { it.getStringExtra("status") }

    @Test
    fun activationThatCannotReachTheLicenceServerFallsBackToLocalValidationAndEndsTampered() {
        // Gateway and credentials come from the RouterStandIn, so reading the routerboard serial
        // and RouterOS version can succeed while the licence call cannot.
        RouterStandIn(seed = mapOf("system/routerboard" to mapOf("serial-number" to "HF0123"),
            "system/resource" to mapOf("version" to "7.14.3"))).use { router ->
            put("license_fallback_addresses" to "127.0.0.1", "mikrotik_gateway" to router.gateway, "router_probe_candidates" to "",
                "mikrotik_username" to router.user, "mikrotik_password" to router.password)
            val lm = LicenseManager(app, router.api, db)

            // isHeartbeat is false with a key given, so this is an activation; the result is false
            // even though the router was read.
            val valid = runBlocking { lm.performBackendLicenseValidation(activationKey = "HOTEL-42", isHeartbeat = false) }

            assertFalse(valid)
            // The key is stored even though validation fails.
            assertEquals("HOTEL-42", setting("registration_code"))
            assertEquals("HF0123", setting("mikrotik_serial"))
            assertEquals("7.14.3", setting("routeros_version"))
            // The licence host resolves to the fallback address on this machine, where nothing answers for it.
            assertTrue(lm.cachedStatus!!, lm.cachedStatus!!.startsWith("Network error") && lm.cachedStatus!!.contains("127.0.0.1"))
            // This build is not release-signed, so the local fallback stores TAMPERED.
            assertEquals(LicenseStatus.TAMPERED, lm.currentStatus())
            // Exactly one broadcast goes out, meaning the status changed once, to TAMPERED.
            assertEquals(listOf("TAMPERED"), statusBroadcasts())
        }
    }

    @Test
    fun localValidationChecksIntegrityBeforeClockOfflineAndExpiryRules() {
        // Epoch seconds, matching the units of the timestamps written below; for example, 8 days
        // is 8 × 86400 = 691200 seconds.
        val now = System.currentTimeMillis() / 1000
        // Clock rolled back an hour, last server contact 8 days ago, expired a minute ago.
        put("license_status" to "ACTIVE", "last_valid_system_time" to "${now + 3600}",
            "last_heartbeat_sync_ts" to "${now - 8 * 86400}", "expiry_date" to "${now - 60}")
        // The local check only needs an API instance for the constructor; no router is behind this
        // one.
        val api = Retrofit.Builder().baseUrl("http://127.0.0.1:9/").build().create(MikroTikApi::class.java)
        val lm = LicenseManager(app, api, db)

        // All four rules fail at once here, so the stored TAMPERED result shows which rule
        // decided.
        assertFalse(runBlocking { lm.isLicenseValidLocal() })
        assertEquals("TAMPERED", setting("license_status"))
        // The saved time stays at now + 3600; the rolled-back clock does not pull it down to the
        // current time.
        assertEquals("${now + 3600}", setting("last_valid_system_time"))
        assertEquals(listOf("TAMPERED"), statusBroadcasts())
    }
}
