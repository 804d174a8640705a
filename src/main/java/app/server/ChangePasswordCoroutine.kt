package app.server

import app.network.CryptoHelper
import `in`.fenvatia.fusionhotspot.data.Operator
import `in`.fenvatia.fusionhotspot.data.Settings

// Used by DashboardServer.handleChangePassword.
suspend fun changePassword(server: DashboardServer, username: String, newPassword: String, operator: Operator?) {
    // The hash of the new password is what gets stored in both places below.
    val newHash = CryptoHelper.hashPassword(newPassword)
    // For "admin", the settings hash and default flag change even when operator is null.
    if (username == "admin") {
        server.database.settingsDao().insertSetting(Settings("dashboard_password_hash", newHash))
        server.database.settingsDao().insertSetting(Settings("dashboard_password_is_default", "false"))
    }
    if (operator != null) {
        server.database.operatorDao().update(operator.copy(passwordHash = newHash))
    }
}
