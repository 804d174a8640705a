/*
 * After a six-second pause, audits the router against its baseline and, when compliance falls
 * below 85 percent, applies the baseline once, logging each outcome.
 */
package app.server

import android.util.Log
import `in`.fenvatia.fusionhotspot.server.ServerService
import kotlinx.coroutines.delay

// Used by ServerService when it starts the servers.
suspend fun startLocalServerBaseline(service: ServerService) {
    // Wait 6 seconds before the initial baseline audit
    delay(6000)
    try {
        val audit = service.dashboardServer?.baselineManager?.auditBaseline()
        if (audit != null) {
            Log.i("ServerService", "Router Golden Baseline Audit: ${audit.complianceScore}% (${audit.passedNorms}/${audit.totalNorms} norms active)")
            // A score of 84 applies the baseline; a score of 85 does not.
            if (audit.complianceScore < 85) {
                Log.w("ServerService", "Baseline drift detected (Score ${audit.complianceScore}%). Self-healing critical norms...")
                val fixResult = service.dashboardServer?.baselineManager?.applyBaseline()
                Log.i("ServerService", "Self-healing result: applied ${fixResult?.appliedCount}, skipped ${fixResult?.skippedCount}")
            }
        }
    } catch (e: Exception) {
        // Any exception during the audit or repair is only logged, so startup carries on.
        Log.w("ServerService", "Initial baseline check note: ${e.message}")
    }
}
