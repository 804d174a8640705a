/*
 * Starts ServerService through Robolectric with settings that point router, broker and licence
 * lookups at loopback. It then checks that the service is in the foreground, that four fixed ports
 * accept connections, and that the redirect server answers 301. Next it waits for a background
 * task to seed default settings and reads the private taskScope's Job by reflection. Finally it
 * destroys the service and checks that tasks are cancelled and finish, that an open keep-alive
 * connection is closed, and that every port stops listening.
 */
package `in`.fenvatia.fusionhotspot.server

import `in`.fenvatia.fusionhotspot.data.AppDatabase
import `in`.fenvatia.fusionhotspot.data.Settings
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** ServerService as MainActivity starts it: servers listening, background tasks, all stopped on destroy. */
@RunWith(RobolectricTestRunner::class)
class ServerServiceTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        // AppDatabase keeps its instance in a static field, so it is closed and set to null to let
        // the next test open a fresh one.
        val field = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
        (field.get(null) as AppDatabase?)?.close()
        field.set(null, null)
    }

    /**
     * True if a TCP connect completes within 500 ms; any exception, such as a refusal or timeout,
     * counts as not listening.
     */
    private fun listening(port: Int) = try {
        Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 500); true }
    } catch (e: Exception) {
        false
    }

    @Test
    fun startsServersAndTasksAndStopsThemOnDestroy() {
        // Router and broker point at a closed local port, the licence host's fallback at this machine: nothing outside is dialed.
        val closed = ServerSocket(0).use { it.localPort }
        val settings = AppDatabase.getDatabase(app).settingsDao()
        runBlocking {
            settings.insertSetting(Settings("mikrotik_gateway", "127.0.0.1:$closed"))
            settings.insertSetting(Settings("router_probe_candidates", "127.0.0.1"))
            settings.insertSetting(Settings("mqtt_broker_url", "tcp://127.0.0.1:$closed"))
            settings.insertSetting(Settings("license_fallback_addresses", "127.0.0.1"))
        }
        // startCommand with flags 0 and start id 1 after create, in the order the system would
        // call them.
        val controller = Robolectric.buildService(ServerService::class.java).create().startCommand(0, 1)
        val service = controller.get()
        // Id 1 being recorded shows startForeground was called during the start command.
        assertEquals(1, shadowOf(service).lastForegroundNotificationId)
        assertNotNull(service.portalServer)
        assertNotNull(service.redirectServer)
        assertNotNull(service.httpsDashboardServer)
        for (port in listOf(8443, 8080, 8081, 8444)) assertTrue("port $port", listening(port))
        val redirect = URL("http://127.0.0.1:8080/login?x=1").openConnection() as HttpURLConnection
        redirect.instanceFollowRedirects = false
        // Redirects are not followed, so the 301 and its Location can be read; path and query
        // carry over to https on port 8443.
        assertEquals(301, redirect.responseCode)
        assertEquals("https://wifi.hotspot.example:8443/login?x=1", redirect.getHeaderField("Location"))

        // The heartbeat task seeds its defaults on its first run.
        val deadline = System.currentTimeMillis() + 10_000
        // Polls every 50 ms for up to 10 s because the task runs on its own coroutine; the setting
        // appearing marks its first run.
        while (runBlocking { settings.getSetting("success_redirect_url") } == null && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertEquals("", runBlocking { settings.getSettingValue("registration_code") })
        val tasks = (ServerService::class.java.getDeclaredField("taskScope").apply { isAccessible = true }
            .get(service) as CoroutineScope).coroutineContext[Job]!!
        // At least two child coroutines must be running under the scope's Job.
        assertTrue(tasks.children.count() >= 2)
        // A kept-alive client of the redirect server, answered and left open.
        val client = Socket("127.0.0.1", 8080).apply { soTimeout = 3000 }
        // HTTP/1.1 without a Connection: close header, so the server keeps the socket open after
        // answering.
        client.getOutputStream().write("GET /a HTTP/1.1\r\nHost: x\r\n\r\n".toByteArray())
        val head = client.getInputStream().bufferedReader()
        assertTrue(head.readLine().startsWith("HTTP/1.1 301"))

        controller.destroy()
        assertTrue(tasks.isCancelled)
        // Cancellation alone does not mean finished, so each child is joined; withTimeout throws
        // if any takes over 5 s.
        runBlocking { withTimeout(5000) { tasks.children.forEach { it.join() } } }
        // Stopping closes open client connections too: reading reaches the end instead of timing out.
        head.readText()
        client.close()
        // All four ports must be released after destroy.
        for (port in listOf(8443, 8080, 8081, 8444)) assertFalse("port $port", listening(port))
    }
}
