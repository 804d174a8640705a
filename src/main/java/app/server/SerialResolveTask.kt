package app.server

import `in`.fenvatia.fusionhotspot.data.Settings

/**
 * Resolves the router serial shown on the locked dashboard page.
 * Returns the stored serial when it is usable; otherwise asks the license manager
 * for the router's serial and caches it in the settings.
 */
class SerialResolveTask(private val dashboard: DashboardServer) {
    suspend fun run(): String {
        val existingSerial = dashboard.database.settingsDao().getSettingValue("mikrotik_serial")
        // Blank values and the three placeholder markers all count as unresolved, so only a real
        // serial skips the router probe.
        if (!existingSerial.isNullOrBlank() && existingSerial != "UNKNOWN" && existingSerial != "NOT_DISCOVERED" && existingSerial != "ROUTER_PENDING") {
            return existingSerial
        }
        val realSerial = dashboard.licenseManager.probeMikroTikDirect().first
        if (!realSerial.isNullOrBlank()) {
            dashboard.database.settingsDao().insertSetting(Settings("mikrotik_serial", realSerial))
            return realSerial
        }
        // With no probed serial, the stored value is returned even if it is a placeholder; with
        // nothing stored, ROUTER_OFFLINE.
        return existingSerial ?: "ROUTER_OFFLINE"
    }
}
