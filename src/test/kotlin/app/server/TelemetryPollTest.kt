package app.server

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testutil.RouterStandIn

/** The background telemetry poll feeding BandwidthTracker from the router stand-in. */
@RunWith(RobolectricTestRunner::class)
class TelemetryPollTest {

    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            Thread.sleep(50)
        }
    }

    @Test
    fun pollRecordsRatesAndRouterHealth() = runBlocking {
        val router = RouterStandIn(https = false, seed = mapOf(
            "system/resource" to mapOf("cpu-load" to "12", "free-memory" to "268435456", "total-memory" to "1073741824",
                "cpu-count" to "2", "version" to "7.15 (stable)", "board-name" to "hAP ax2"),
            "system/routerboard" to mapOf("model" to "C52iG-5HaxD2HaxD")))
        try {
            router.set("interface/ether1", mapOf("rx-byte" to "1000000", "tx-byte" to "2000000"))
            val job = CoroutineScope(Dispatchers.IO).launch { TelemetryPollTask(router.api).run(this) }
            // The tracker is process-wide, so wait for this router's readings rather than any.
            waitFor("router health") { BandwidthTracker.telemetry.let { it.status == "ONLINE" && it.cpuLoad == 12 } }
            val health = BandwidthTracker.telemetry
            assertEquals(listOf(75, 2, "7.15 (stable)", 256.0, 1024.0),
                listOf(health.memoryUsagePercent, health.cpuCount, health.rosVersion, health.freeMemoryMB, health.totalMemoryMB))

            // Right after a sample, 5,000,000 bytes more down and 500,000 up: over the ~1.8 s poll
            // interval that is about 22 and 2 Mbps.
            val last = BandwidthTracker.samples.peekLast()!!.timestamp
            waitFor("next sample") { BandwidthTracker.samples.peekLast()!!.timestamp > last }
            val setAt = System.currentTimeMillis()
            router.set("interface/ether1", mapOf("rx-byte" to "6000000", "tx-byte" to "2500000"))
            waitFor("a sample after the change") { BandwidthTracker.samples.peekLast()!!.timestamp > setAt }
            val sample = BandwidthTracker.samples.peekLast()!!
            assertEquals("ether1", sample.interfaceName)
            assertTrue("$sample", sample.rxMbps in 12.0..25.0 && sample.txMbps in 1.2..2.5)
            assertTrue(BandwidthTracker.peakDownMbps >= sample.rxMbps)
            job.cancelAndJoin()

            // A router that stops answering marks the health OFFLINE and keeps the last readings.
            router.close()
            repeat(3) { BandwidthTracker.pollRouterTelemetry(router.api, null) }
            assertEquals("OFFLINE", BandwidthTracker.telemetry.status)
            assertEquals(12, BandwidthTracker.telemetry.cpuLoad)
            // The failed interface polls keep the interface chosen before, with its history and peaks.
            assertTrue(BandwidthTracker.samples.size > 3)
            assertTrue(BandwidthTracker.peakDownMbps >= sample.rxMbps)
        } finally {
            router.close()
        }
    }
}
