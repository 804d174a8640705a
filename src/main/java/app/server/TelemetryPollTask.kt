package app.server

import android.util.Log
import `in`.fenvatia.fusionhotspot.network.MikroTikApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Background service task that polls router telemetry every 1800 ms while the scope is active.
 */
class TelemetryPollTask(private val api: MikroTikApi) {
    suspend fun run(scope: CoroutineScope) {
        while (scope.isActive) {
            // A failed poll is logged and swallowed so the loop keeps running, and the 1800 ms
            // delay still applies.
            try {
                BandwidthTracker.pollRouterTelemetry(api, null)
            } catch (e: Exception) {
                Log.w("ServerService", "Background telemetry poll note: ${e.message}")
            }
            delay(1800)
        }
    }
}
