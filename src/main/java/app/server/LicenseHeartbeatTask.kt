/*
 * Runs a repeating license check on a coroutine loop and enforces its outcome against the router
 * and the hosting service. Before looping, it clears known placeholder registration codes and
 * seeds a redirect setting if none exists. Each pass syncs the license on the IO dispatcher, then
 * reads the resulting status. On EXPIRED or TAMPERED it removes active hotspot sessions and
 * broadcasts the status; TAMPERED also stops the hosted servers and the service and ends the loop.
 */
package app.server

import android.content.Intent
import android.util.Log
import app.auth.LicenseHeartbeatSync
import app.auth.LicenseManager
import app.auth.LicenseStatus
import `in`.fenvatia.fusionhotspot.data.AppDatabase
import `in`.fenvatia.fusionhotspot.data.Settings
import `in`.fenvatia.fusionhotspot.network.MikroTikApi
import `in`.fenvatia.fusionhotspot.server.ServerService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * Background heartbeat service. Resets placeholder registration codes and seeds default settings,
 * then runs a license validation heartbeat every 3 minutes. On an expired or tampered license it
 * purges active hotspot sessions and broadcasts the status; on tampering it also stops all servers.
 */
class LicenseHeartbeatTask(
    private val database: AppDatabase,
    private val licenseManager: LicenseManager,
    private val api: MikroTikApi,
    private val service: ServerService
) {
    suspend fun run(scope: CoroutineScope) {
        val dao = database.settingsDao()
        val existingReg = dao.getSettingValue("registration_code")
        // A null code or either placeholder resets the code to empty and the status to PENDING;
        // any other stored code is left untouched.
        if (existingReg == null || existingReg == "FH-REG-CODE-123" || existingReg == "FH-DA5H") {
            dao.insertSetting(Settings("registration_code", ""))
            dao.insertSetting(Settings("license_status", "PENDING"))
        }

        val existingRedirect = dao.getSetting("success_redirect_url")
        // Checked by row rather than value, so a saved redirect is never overwritten when the task
        // restarts.
        if (existingRedirect == null) {
            dao.insertSetting(Settings("success_redirect_url", "", "https://google.com"))
        }

        while (scope.isActive) {
            // Stays null when the sync throws, so a failed pass skips enforcement entirely instead
            // of acting on an old status.
            var validatedStatus: LicenseStatus? = null
            try {
                Log.i("ServerService", "Running license validation heartbeat...")
                val active = withContext(Dispatchers.IO) {
                    LicenseHeartbeatSync(null, licenseManager).performHeartbeatSync()
                }
                // Enforcement uses the manager's status after the sync, not the returned active
                // flag.
                validatedStatus = licenseManager.currentStatus()
                Log.i("ServerService", "License heartbeat complete. Status: $validatedStatus (active: $active)")
            } catch (e: Exception) {
                Log.e("ServerService", "License sync heartbeat error: ${e.message}")
            }

            validatedStatus?.let { status ->
                if (status == LicenseStatus.EXPIRED || status == LicenseStatus.TAMPERED) {
                    Log.w("ServerService", "License is $status! Purging active MikroTik hotspot sessions...")
                    try {
                        val sessions = api.getActiveSessions()
                        sessions.forEach { session ->
                            if (session.id.isNotBlank()) {
                                api.removeActiveSession(session.id)
                            }
                        }
                        Log.i("ServerService", "Purged ${sessions.size} active hotspot sessions due to $status license.")
                    } catch (sessionExc: Exception) {
                        Log.w("ServerService", "Could not purge MikroTik active sessions: ${sessionExc.message}")
                    }

                    try {
                        val intent = Intent("in.fenvatia.fusionhotspot.LICENSE_STATUS_CHANGED")
                        // Limits delivery to receivers in the service's own package.
                        intent.setPackage(service.packageName)
                        intent.putExtra("status", status.name)
                        service.sendBroadcast(intent)
                        if (status == LicenseStatus.TAMPERED) {
                            Log.e("ServerService", "License is TAMPERED. Halting all servers...")
                            service.portalServer?.stop()
                            service.redirectServer?.stop()
                            service.dashboardServer?.stop()
                            service.httpsDashboardServer?.stop()
                            service.stopSelf()
                            // Leaves run entirely, so no further heartbeats follow; EXPIRED
                            // instead keeps looping and purges sessions again every pass.
                            return
                        }
                    } catch (e: Exception) {
                        Log.e("ServerService", "License sync heartbeat error: ${e.message}")
                    }
                }
            }

            delay(180000) // 3 minutes heartbeat
        }
    }
}
