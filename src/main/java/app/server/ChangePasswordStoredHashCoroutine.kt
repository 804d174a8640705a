/*
 * Returns the saved dashboard password hash setting, null if absent.
 */
package app.server

// Used by DashboardServer.handleChangePassword.
suspend fun changePasswordStoredHash(server: DashboardServer): String? {
    return server.database.settingsDao().getSettingValue("dashboard_password_hash")
}
