package app.server

/**
 * Reads the stored license status, defaulting to PENDING.
 */
class LicenseStatusTask(private val dashboard: DashboardServer) {
    suspend fun run(): String {
        // A missing license_status row reads as PENDING, the same value the heartbeat writes on
        // reset.
        return dashboard.database.settingsDao().getSettingValue("license_status") ?: "PENDING"
    }
}
