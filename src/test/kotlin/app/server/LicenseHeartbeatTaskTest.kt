/*
 * Runs LicenseHeartbeatTask once against a Robolectric-built ServerService, an in-memory database
 * and a test router that holds a serial and two active hotspot sessions. The database starts with
 * licence status ACTIVE, a registration code, a local fallback address and a broker URL. The
 * redirect and dashboard servers are attached to the service before the run so the task can halt
 * them through it. The MQTT client is shut down before the assertions check the settings, the
 * cached status, the router, the broadcasts and the service.
 */
package app.server

import androidx.room.Room
import app.auth.LicenseManager
import app.mqtt.MqttClientManager
import `in`.fenvatia.fusionhotspot.data.AppDatabase
import `in`.fenvatia.fusionhotspot.data.Settings
import `in`.fenvatia.fusionhotspot.server.ServerService
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testutil.RouterStandIn

@RunWith(RobolectricTestRunner::class)
class LicenseHeartbeatTaskTest {
    @Test
    fun refusedHeartbeatEndsTamperedAndPurgesSessionsBroadcastsAndHaltsServers() {
        val service = Robolectric.buildService(ServerService::class.java).get()
        // Main-thread queries are allowed because every DAO call here runs under runBlocking on
        // the test thread.
        val db = Room.inMemoryDatabaseBuilder(service, AppDatabase::class.java).allowMainThreadQueries().build()
        RouterStandIn(seed = mapOf("system/routerboard" to mapOf("serial-number" to "HF0123"),
            "ip/hotspot/active" to listOf(mapOf("user" to "101", "address" to "10.5.50.20"), mapOf("user" to "102", "address" to "10.5.50.21")))).use { router ->
            runBlocking {
                listOf("license_fallback_addresses" to "127.0.0.1", "mikrotik_gateway" to router.gateway, "mqtt_broker_url" to "tcp://127.0.0.1:1883",
                    "registration_code" to "FH-REG-CODE-123", "license_status" to "ACTIVE")
                    .forEach { db.settingsDao().insertSetting(Settings(it.first, it.second)) }
            }
            val lm = LicenseManager(service, router.api, db)
            val mqtt = MqttClientManager(service, null, router.api, db)
            // Built the way ServerService builds them.
            val redirect = HttpRedirectServer()
            val dashboard = DashboardServer(0, service, db, router.api, lm, mqtt, null)
            service.redirectServer = redirect
            service.dashboardServer = dashboard

            // The task gets the runBlocking scope, and withTimeout fails the test if the run takes
            // over 60 seconds.
            runBlocking { withTimeout(60_000) { LicenseHeartbeatTask(db, lm, router.api, service).run(this) } }
            mqtt.scope.cancel()
            runCatching { mqtt.client?.disconnect() }

            // The placeholder code was cleared, and the licence host was not reached.
            assertEquals("", runBlocking { db.settingsDao().getSettingValue("registration_code") })
            assertTrue(lm.cachedStatus!!, lm.cachedStatus!!.startsWith("Network error"))
            assertEquals("TAMPERED", runBlocking { db.settingsDao().getSettingValue("license_status") })
            // Both seeded hotspot sessions are gone from the router.
            assertEquals(emptyList<Any>(), router.menu("ip/hotspot/active"))
            // Once from local validation, once from the heartbeat task.
            assertEquals(listOf("TAMPERED", "TAMPERED"), shadowOf(service.application).broadcastIntents
                .filter { it.action == "in.fenvatia.fusionhotspot.LICENSE_STATUS_CHANGED" }.map { it.getStringExtra("status") })
            assertFalse(redirect.isAlive)
            assertFalse(dashboard.isAlive)
            // The service stopped itself.
            assertTrue(shadowOf(service).isStoppedBySelf)
        }
        db.close()
    }
}
