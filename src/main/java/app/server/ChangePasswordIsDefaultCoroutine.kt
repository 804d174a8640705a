/*
 * Reports whether the dashboard password setting is still flagged default.
 */
package app.server

// Used by DashboardServer.handleChangePassword.
suspend fun changePasswordIsDefault(server: DashboardServer): Boolean {
    return server.database.settingsDao().getSettingValue("dashboard_password_is_default") == "true"
}
